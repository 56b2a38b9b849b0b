/*
 * Builds a navigation tab from a StackPane holding a text label and an arrow, with a Popup
 * dropdown below it. Entering the tab shows and positions the popup. Leaving either the tab or the
 * popup starts a 160 ms pause, and when it ends the popup hides only if neither is still hovered,
 * which lets the pointer cross from tab to dropdown. While selected is true, the hover style class
 * is always removed. Callers place getButtonRegion in their layout and supply the dropdown node
 * and click action.
 */
package com.example.workbookgenerator.view;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * 更接近“现代导航 Tab”的下拉 Menu：
 * - Hover/Selected 视觉反馈
 * - Popup 延迟隐藏，降低鼠标抖动
 * - 最小按钮宽度 + 下拉最大宽度，避免左右挤/遮挡
 *
 * 注意：它只负责 UI，具体按钮动作由外部通过 setOnClicked/setDropdownContent 绑定。
 */
public class HoverNavMenu {

    private final StackPane buttonRegion;
    private final Label textLabel;
    private final Label arrowLabel;

    private final Popup popup;
    private final StackPane popupRoot;
    private final PauseTransition hideDelay;

    /**
     * Read by setHoverVisual to suppress the nav-hover class while the tab is selected.
     */
    private boolean selected;

    private double minButtonWidth = 120;
    private double dropdownMinWidth = 180;
    private double dropdownMaxWidth = 240;

    public HoverNavMenu(String text) {
        textLabel = new Label(text);
        textLabel.getStyleClass().add("nav-text");

        arrowLabel = new Label("▾");
        arrowLabel.getStyleClass().add("nav-arrow");

        buttonRegion = new StackPane();
        buttonRegion.getStyleClass().add("nav-region");
        buttonRegion.setMinHeight(36);
        buttonRegion.setPrefHeight(36);
        // Only the minimum is set here; setMinButtonWidth also fixes the preferred width.
        buttonRegion.setMinWidth(minButtonWidth);
        buttonRegion.getChildren().addAll(textLabel, arrowLabel);
        StackPane.setAlignment(textLabel, javafx.geometry.Pos.CENTER_LEFT);
        StackPane.setAlignment(arrowLabel, javafx.geometry.Pos.CENTER_RIGHT);

        popupRoot = new StackPane();
        popupRoot.getStyleClass().add("nav-dropdown");

        popup = new Popup();
        popup.setAutoFix(true);
        // Auto-hide is off, so the popup closes only through the hover delay, hidePopup or Escape.
        popup.setAutoHide(false);
        popup.setHideOnEscape(true);
        popup.getContent().add(popupRoot);

        hideDelay = new PauseTransition(Duration.millis(160));
        hideDelay.setOnFinished(e -> {
            if (!buttonRegion.isHover() && !popupRoot.isHover()) {
                hidePopup();
            }
        });

        wireHoverLogic();
    }

    private void wireHoverLogic() {
        buttonRegion.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
            hideDelay.stop();
            showPopup();
            setHoverVisual(true);
        });
        buttonRegion.addEventHandler(MouseEvent.MOUSE_EXITED, e -> {
            hideDelay.stop();
            // Restarting the pause means repeated exits never stack timers.
            hideDelay.playFromStart();
        });

        popupRoot.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
            hideDelay.stop();
            setHoverVisual(true);
        });
        popupRoot.addEventHandler(MouseEvent.MOUSE_EXITED, e -> {
            hideDelay.stop();
            hideDelay.playFromStart();
        });

        // However the popup closes, including by Escape, the hover style is cleared.
        popup.setOnHidden(e -> setHoverVisual(false));
    }

    public StackPane getButtonRegion() {
        return buttonRegion;
    }

    public void setOnClicked(Runnable r) {
        // Each call adds another handler while earlier ones remain, and the click event is
        // consumed either way.
        buttonRegion.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (r != null) {
                r.run();
            }
            e.consume();
        });
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            if (!buttonRegion.getStyleClass().contains("nav-selected")) {
                buttonRegion.getStyleClass().add("nav-selected");
            }
            // Selection wins over hover, so the hover class is dropped.
            buttonRegion.getStyleClass().remove("nav-hover");
        } else {
            buttonRegion.getStyleClass().remove("nav-selected");
        }
    }

    public void showPopup() {
        // When the popup is already visible, it is only moved to follow the tab.
        if (popup.isShowing()) {
            repositionPopup();
            return;
        }
        // Showing is deferred to the FX queue and skipped if the tab is not yet in a window,
        // because the popup needs an owner window.
        Platform.runLater(() -> {
            if (buttonRegion.getScene() == null || buttonRegion.getScene().getWindow() == null) {
                return;
            }
            repositionPopup();
            popup.show(buttonRegion.getScene().getWindow());
        });
    }

    public void hidePopup() {
        hideDelay.stop();
        if (popup.isShowing()) {
            popup.hide();
        }
        setHoverVisual(false);
    }

    private void repositionPopup() {
        // Screen bounds are null when the tab is not shown on screen; the popup then keeps its old
        // size and position.
        Bounds b = buttonRegion.localToScreen(buttonRegion.getBoundsInLocal());
        if (b == null) {
            return;
        }

        // Width is the tab width clamped to the dropdown range: a 120 px tab gives
        // max(180,120)=180, and a 300 px tab gives min(240,300)=240.
        double base = Math.max(dropdownMinWidth, b.getWidth());
        double w = Math.min(dropdownMaxWidth, base);
        popupRoot.setMinWidth(w);
        popupRoot.setPrefWidth(w);
        popupRoot.setMaxWidth(w);

        // The left edge is aligned with the tab and the top sits at the tab's bottom edge.
        popup.setX(b.getMinX());
        popup.setY(b.getMaxY());
    }

    private void setHoverVisual(boolean hover) {
        if (selected) {
            buttonRegion.getStyleClass().remove("nav-hover");
            return;
        }
        if (hover) {
            if (!buttonRegion.getStyleClass().contains("nav-hover")) {
                buttonRegion.getStyleClass().add("nav-hover");
            }
        } else {
            buttonRegion.getStyleClass().remove("nav-hover");
        }
    }

    public void setDropdownContent(Node content) {
        popupRoot.getChildren().clear();
        if (content != null) {
            if (content instanceof Region r) {
                // The computed size lets popupRoot's fixed width govern the content.
                r.setMinWidth(Region.USE_COMPUTED_SIZE);
            }
            popupRoot.getChildren().add(content);
        }
    }

    public void setMinButtonWidth(double minButtonWidth) {
        this.minButtonWidth = minButtonWidth;
        buttonRegion.setMinWidth(minButtonWidth);
        buttonRegion.setPrefWidth(minButtonWidth);
    }

    /**
     * New limits apply the next time the popup is positioned.
     */
    public void setDropdownWidthRange(double minWidth, double maxWidth) {
        this.dropdownMinWidth = minWidth;
        this.dropdownMaxWidth = maxWidth;
    }
}
