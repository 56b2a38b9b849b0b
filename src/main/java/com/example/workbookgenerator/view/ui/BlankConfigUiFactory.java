/*
 * Builds the "basic settings" card and a print/export action bar for a blank-workbook template,
 * writing each choice made on screen back into a shared BlankWorkbookConfig. build picks one of
 * two layouts from the template name, and both layouts share the colour selector. Each control is
 * seeded from the config's current value before its listener is attached, so building the UI does
 * not itself trigger the change callback. After that, every user change updates the config first
 * and then runs the caller's onChanged hook. The toggle buttons draw their own previews and
 * borders with inline styles that track their selected state.
 */
package com.example.workbookgenerator.view.ui;

import com.example.workbookgenerator.view.config.BlankWorkbookConfig;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class BlankConfigUiFactory {

    /**
     * Holds the two separately placed pieces that build returns: the settings card and the action
     * bar beneath it.
     */
    public record Built(TitledPane configPane, VBox actionBar) {
    }

    /**
     * The config is changed in place by every control, and onChanged runs after each write.
     * Callers must pass a non-null callback, because the listeners call it directly.
     */
    public Built build(String templateName, BlankWorkbookConfig config, Runnable onChanged) {
        TitledPane configPane = new TitledPane();
        configPane.setText("基础设置");
        configPane.getStyleClass().add("cn-card");
        configPane.setExpanded(true);

        VBox body = new VBox(14);
        body.getStyleClass().add("cn-card-body");

        // Only an exact match on this literal selects the grid-style layout. The literal comes
        // first in the comparison, so a null templateName falls through to the width layout
        // without an exception.
        if ("英语作业纸".equals(templateName)) {
            buildEnglishStyleConfig(body, config, onChanged);
        } else {
            buildChineseStyleConfig(body, config, onChanged);
        }

        configPane.setContent(body);

        VBox actionBar = buildActionBar();
        return new Built(configPane, actionBar);
    }

    private void buildEnglishStyleConfig(VBox body, BlankWorkbookConfig config, Runnable onChanged) {
        ToggleGroup gridGroup = new ToggleGroup();
        ToggleButton fourLines = gridToggle(gridGroup, BlankWorkbookConfig.EnglishGridStyle.FOUR_LINES);
        ToggleButton threeLinesWithDot = gridToggle(gridGroup, BlankWorkbookConfig.EnglishGridStyle.THREE_LINES_WITH_DOT);
        ToggleButton singleLine = gridToggle(gridGroup, BlankWorkbookConfig.EnglishGridStyle.SINGLE_LINE);
        // The group is preselected here, before its listener is attached, so seeding the UI does
        // not run onChanged. FOUR_LINES and any style without its own case land on the default
        // branch.
        switch (config.getEnglishGridStyle()) {
            case THREE_LINES_WITH_DOT -> gridGroup.selectToggle(threeLinesWithDot);
            case SINGLE_LINE -> gridGroup.selectToggle(singleLine);
            default -> gridGroup.selectToggle(fourLines);
        }

        HBox gridRow = new HBox(10, fourLines, threeLinesWithDot, singleLine);
        gridRow.setAlignment(Pos.CENTER_LEFT);
        gridGroup.selectedToggleProperty().addListener((obs, oldV, val) -> {
            // Clicking an already selected ToggleButton in a ToggleGroup deselects it and leaves a
            // null selection. That case is ignored, so the config keeps the last style that was
            // chosen.
            if (val != null) {
                config.setEnglishGridStyle((BlankWorkbookConfig.EnglishGridStyle) val.getUserData());
                onChanged.run();
            }
        });

        HBox colorRow = buildColorSelector(config, onChanged);
        body.getChildren().addAll(
                block("格子：", gridRow),
                block("颜色：", colorRow)
        );
    }

    private void buildChineseStyleConfig(VBox body, BlankWorkbookConfig config, Runnable onChanged) {
        ComboBox<String> widthCombo = new ComboBox<>();
        widthCombo.getItems().setAll("1.3cm", "1.5cm", "2.0cm");
        widthCombo.setPrefWidth(220);
        // The bidirectional binding copies the config's current width into the combo box. Because
        // the listener is added only afterwards, that initial copy does not fire onChanged. A
        // value outside the three listed items is still shown and kept.
        widthCombo.valueProperty().bindBidirectional(config.gridWidthProperty());
        // The binding has already written the new value into the config by the time this listener
        // runs, so onChanged sees the updated width.
        widthCombo.valueProperty().addListener((obs, oldV, newV) -> onChanged.run());

        HBox colorRow = buildColorSelector(config, onChanged);
        body.getChildren().addAll(
                block("宽度：", widthCombo),
                block("颜色：", colorRow)
        );
    }

    private HBox buildColorSelector(BlankWorkbookConfig config, Runnable onChanged) {
        ToggleGroup colorGroup = new ToggleGroup();
        ToggleButton red = colorToggle(colorGroup, BlankWorkbookConfig.LineColor.RED);
        ToggleButton green = colorToggle(colorGroup, BlankWorkbookConfig.LineColor.GREEN);
        ToggleButton blue = colorToggle(colorGroup, BlankWorkbookConfig.LineColor.BLUE);
        ToggleButton black = colorToggle(colorGroup, BlankWorkbookConfig.LineColor.BLACK);
        // GREEN and any colour without its own case fall to the default, so exactly one swatch
        // starts out selected.
        switch (config.getLineColor()) {
            case RED -> colorGroup.selectToggle(red);
            case BLUE -> colorGroup.selectToggle(blue);
            case BLACK -> colorGroup.selectToggle(black);
            default -> colorGroup.selectToggle(green);
        }
        // Same rule as the grid group: a null selection caused by deselecting is skipped, and the
        // config keeps its previous colour.
        colorGroup.selectedToggleProperty().addListener((obs, oldV, val) -> {
            if (val != null) {
                config.setLineColor((BlankWorkbookConfig.LineColor) val.getUserData());
                onChanged.run();
            }
        });
        HBox colorRow = new HBox(10, red, green, blue, black);
        colorRow.setAlignment(Pos.CENTER_LEFT);
        return colorRow;
    }

    /**
     * Lays out two buttons that share the row width equally, split by a fixed 1-pixel divider. The
     * row is pinned to a height of 40, and padding of 12 top and bottom and 18 left and right
     * surrounds it.
     */
    private VBox buildActionBar() {
        VBox wrap = new VBox(0);
        wrap.getStyleClass().add("cn-action-bar");
        HBox row = new HBox(0);
        row.setAlignment(Pos.CENTER);

        Button print = new Button("打印");
        print.getStyleClass().add("cn-btn-print");
        print.setMaxWidth(Double.MAX_VALUE);
        // Setting Hgrow ALWAYS together with an unbounded max width lets both buttons stretch.
        // Because they grow by the same rule, they split the leftover space evenly.
        HBox.setHgrow(print, javafx.scene.layout.Priority.ALWAYS);

        Region divider = new Region();
        divider.getStyleClass().add("cn-action-divider");
        divider.setMinWidth(1);
        divider.setPrefWidth(1);
        divider.setMaxWidth(1);

        Button export = new Button("导出");
        export.getStyleClass().add("cn-btn-export");
        export.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(export, javafx.scene.layout.Priority.ALWAYS);

        row.getChildren().addAll(print, divider, export);
        row.setMinHeight(40);
        row.setPrefHeight(40);
        row.setMaxHeight(40);

        wrap.getChildren().add(row);
        wrap.setPadding(new Insets(12, 18, 12, 18));
        return wrap;
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("cn-label");
        return l;
    }

    /**
     * Stacks a styled caption above its control with 8 pixels of spacing. All three settings
     * sections use this same caption-over-control shape.
     */
    private VBox block(String title, Node node) {
        VBox v = new VBox(8);
        v.getChildren().addAll(label(title), node);
        return v;
    }

    /**
     * Returns a fixed 50x40 toggle whose graphic is a drawn preview of the given grid style. Its
     * user data carries the enum, which the group listener casts back when the selection changes.
     */
    private ToggleButton gridToggle(ToggleGroup group, BlankWorkbookConfig.EnglishGridStyle style) {
        ToggleButton button = new ToggleButton();
        button.setToggleGroup(group);
        button.setUserData(style);
        button.setMinSize(50, 40);
        button.setPrefSize(50, 40);
        button.setMaxSize(50, 40);

        // Rebuilds the whole inline style each time, because setStyle replaces the previous string
        // rather than merging. Only the border colour differs between selected (green) and
        // unselected (grey).
        Runnable syncBtnStyle = () -> {
            String borderColor = button.isSelected() ? "#22B14C" : "#cccccc";
            button.setStyle(
                    "-fx-background-color: white; -fx-border-color: " + borderColor
                            + "; -fx-border-style: solid; -fx-border-width: 2px; -fx-border-radius: 0; "
                            + "-fx-content-display: graphic-only; -fx-padding: 0;");
        };
        button.selectedProperty().addListener((obs, o, n) -> syncBtnStyle.run());
        // This runs once now to paint the unselected look. The caller selects a toggle later, and
        // the listener added above then repaints it.
        syncBtnStyle.run();

        double padTopBottom = 11.0;
        double padLeftRight = 8.0;
        VBox graphic = new VBox(0);
        graphic.setAlignment(Pos.CENTER);
        graphic.setPadding(new Insets(padTopBottom, padLeftRight, padTopBottom, padLeftRight));

        // The lines span the button's inner width: 50 − 2 × 8 = 34 pixels.
        double lineWidth = 50.0 - padLeftRight * 2.0;
        double lineHeight = 1.0;
        double fourLineSpacing = 8.0;
        switch (style) {
            case FOUR_LINES -> {
                VBox lines = new VBox(fourLineSpacing);
                lines.setAlignment(Pos.CENTER);
                lines.getChildren().addAll(
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.RED);
                            setStrokeWidth(lineHeight);
                        }},
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.rgb(255, 100, 100));
                            setStrokeWidth(lineHeight);
                        }},
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.GREEN);
                            setStrokeWidth(lineHeight);
                        }},
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.RED);
                            setStrokeWidth(lineHeight);
                        }}
                );
                graphic.getChildren().add(lines);
            }
            case THREE_LINES_WITH_DOT -> {
                VBox lines = new VBox(fourLineSpacing);
                lines.setAlignment(Pos.CENTER);
                // This invisible 1-pixel region fills the second slot, so the three drawn lines
                // sit at the same positions as the first, third and fourth lines of the four-line
                // preview.
                Region placeholder = new Region();
                placeholder.setMinHeight(lineHeight);
                placeholder.setPrefHeight(lineHeight);
                placeholder.setMaxHeight(lineHeight);
                lines.getChildren().addAll(
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.RED);
                            setStrokeWidth(lineHeight);
                        }},
                        placeholder,
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.GREEN);
                            setStrokeWidth(lineHeight);
                        }},
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.RED);
                            setStrokeWidth(lineHeight);
                        }}
                );
                graphic.getChildren().add(lines);
            }
            case SINGLE_LINE -> {
                VBox lines = new VBox(0);
                lines.setAlignment(Pos.CENTER);
                lines.getChildren().add(
                        new javafx.scene.shape.Line(0, 0, lineWidth, 0) {{
                            setStroke(javafx.scene.paint.Color.RED);
                            setStrokeWidth(lineHeight);
                        }}
                );
                graphic.getChildren().add(lines);
            }
        }
        button.setGraphic(graphic);
        return button;
    }

    /**
     * Returns a fixed 18x18 swatch filled with the given colour, with the enum stored as user data
     * for the group listener.
     */
    private ToggleButton colorToggle(ToggleGroup group, BlankWorkbookConfig.LineColor color) {
        ToggleButton button = new ToggleButton();
        button.setToggleGroup(group);
        button.setUserData(color);
        button.setMinSize(18, 18);
        button.setPrefSize(18, 18);
        button.setMaxSize(18, 18);

        // BLACK and any colour without its own case are shown as dark grey.
        String fill = switch (color) {
            case RED -> "#ED1C24";
            case BLUE -> "#00A2E8";
            case GREEN -> "#22B14C";
            default -> "#333333";
        };
        Runnable syncStyle = () -> {
            // A transparent border keeps the 2-pixel border width even when unselected, so a
            // swatch does not change size when it becomes selected. The selected green matches the
            // border used on the grid toggles.
            String border = button.isSelected() ? "#22B14C" : "transparent";
            button.setStyle(
                    "-fx-background-color: " + fill + "; -fx-background-radius: 0; "
                            + "-fx-border-color: " + border + "; -fx-border-width: 2px; -fx-border-radius: 0; "
                            + "-fx-padding: 0;");
        };
        button.selectedProperty().addListener((obs, o, n) -> syncStyle.run());
        syncStyle.run();
        return button;
    }
}
