/*
 * Decides whether an export or print may proceed, and asks for an authorization code when it
 * can't. A cached same-day authorization, or a server reply that no code is needed, returns true
 * at once and shows a short toast. A failed server check shows an error and returns false.
 * Otherwise a modal window collects a code, verifies it with the service, caches success and
 * closes. The call blocks until that window closes, and the result is true only when a code was
 * verified.
 */
package com.example.workbookgenerator.authcode;

import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public final class AuthCodeDialog {

    private AuthCodeDialog() {
    }

    public static boolean ensureAuthorizedOrShow(Window owner) {
        System.out.println("[AuthCodeDialog] ensureAuthorizedOrShow enter owner=" + (owner == null ? "null" : owner));
        String deviceId = AuthCodeService.getDeviceId();
        System.out.println("[AuthCodeDialog] deviceId=" + deviceId);
        boolean authorized = AuthCodeService.isAuthorizedToday(deviceId);
        System.out.println("[AuthCodeDialog] isAuthorizedToday=" + authorized);
        if (authorized) {
            showAuthorized(owner, "本机今日已完成授权验证，可以继续导出或打印。");
            return true;
        }

        // Final so the link handler below can capture it; it is only reached non-null, since a
        // null reply returns earlier.
        final String authCodeUrl;
        try {
            authCodeUrl = AuthCodeService.checkNeedAuthCodeUrl(deviceId);
            System.out.println("[AuthCodeDialog] checkNeedAuthCodeUrl result=" + authCodeUrl);
            if (authCodeUrl == null) {
                System.out.println("[AuthCodeDialog] server says no need auth code -> markAuthorizedToday and return true");
                AuthCodeService.markAuthorizedToday(deviceId);
                showAuthorized(owner, "平台已确认当前授权状态正常，可以继续导出或打印。");
                return true;
            }
        } catch (Exception e) {
            System.out.println("[AuthCodeDialog] checkNeedAuthCodeUrl exception=" + e);
            showError(owner, e.getMessage());
            return false;
        }

        // Mutable holder that the button handler can set from inside its lambda; closing the
        // window any other way leaves it false.
        AtomicReference<Boolean> ok = new AtomicReference<>(false);
        Stage dialog = new Stage();
        // Application-modal, so the other windows take no input while the code is entered.
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("星帆助手・软件授权验证");
        dialog.setResizable(false);
        // The icon is optional: a missing resource makes the Image constructor throw, and that is
        // only logged.
        try {
            Image icon = new Image(AuthCodeDialog.class.getResourceAsStream("/images/圆角-kq-55-透明.png"));
            dialog.getIcons().setAll(icon);
        } catch (Exception e) {
            System.out.println("[AuthCodeDialog] set window icon failed: " + e);
        }

        Label desc = new Label("您当前安装的工具为星帆助手生态应用，需通过助手授权码完成激活，以启用完整功能。");
        desc.setWrapText(true);
        desc.setMaxWidth(Double.MAX_VALUE);

        TextField input = new TextField();
        input.setPromptText("请输入星帆助手授权码");

        Button confirm = new Button("验证并激活");
        confirm.setMaxWidth(Double.MAX_VALUE);

        Label err = new Label();
        // Hidden and unmanaged, so it takes no space in the layout until a message is shown.
        err.setVisible(false);
        err.setManaged(false);

        Text normal = new Text("未获取授权码？");
        Hyperlink link = new Hyperlink("点击此处获取");
        link.setOnAction(e -> {
            boolean opened = AuthCodeService.openInBrowser(authCodeUrl);
            // When no browser can be opened, the full link is shown so the user can copy it.
            if (!opened) {
                err.setText("无法自动打开浏览器，请复制链接手动打开：\n" + authCodeUrl);
                err.setVisible(true);
                err.setManaged(true);
            }
        });
        TextFlow bottom = new TextFlow(normal, link);
        bottom.setTextAlignment(TextAlignment.CENTER);

        confirm.setOnAction(e -> {
            // Blank or whitespace-only input is rejected locally without a server call.
            String code = input.getText() == null ? "" : input.getText().trim();
            if (code.isEmpty()) {
                err.setText("请输入授权码");
                err.setVisible(true);
                err.setManaged(true);
                return;
            }
            boolean valid;
            try {
                // The request runs inside the click handler, so the dialog waits for the reply.
                // Its exceptions become the red message, and the dialog stays open.
                valid = AuthCodeService.verifyAuthCode(deviceId, code);
            } catch (Exception ex) {
                err.setText(ex.getMessage());
                err.setVisible(true);
                err.setManaged(true);
                return;
            }
            if (valid) {
                // Success is cached for the day so later calls skip the dialog, and closing here
                // lets showAndWait return.
                AuthCodeService.markAuthorizedToday(deviceId);
                ok.set(true);
                dialog.close();
            } else {
                err.setText("授权码无效");
                err.setVisible(true);
                err.setManaged(true);
            }
        });

        VBox root = new VBox(12);
        root.setPadding(new Insets(18));
        root.setAlignment(Pos.TOP_LEFT);
        root.getChildren().addAll(desc, input, confirm, bottom, err);
        root.setStyle("-fx-background-color: white;");
        desc.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px;");
        input.setStyle("-fx-pref-height: 36px; -fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #E0E0E0;");
        confirm.setStyle("-fx-background-color: #36B37E; -fx-text-fill: white; -fx-font-size: 13px; -fx-background-radius: 6; -fx-border-radius: 6; -fx-pref-height: 38px;");
        normal.setStyle("-fx-fill: #666666;");
        link.setStyle("-fx-text-fill: #36B37E;");
        err.setStyle("-fx-text-fill: #D32F2F;");

        // A height of -1 lets the scene take the root's preferred height for the fixed 420 width.
        Scene scene = new Scene(root, 420, -1);
        dialog.setScene(scene);
        System.out.println("[AuthCodeDialog] about to show dialog title=" + dialog.getTitle());
        dialog.showAndWait();
        System.out.println("[AuthCodeDialog] dialog closed ok=" + ok.get());
        return ok.get();
    }

    private static void showError(Window owner, String msg) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle("提示");
        a.setHeaderText(null);
        a.setContentText(msg == null ? "" : msg);
        if (owner != null) {
            a.initOwner(owner);
        }
        a.showAndWait();
    }

    /**
     * Shows a green toast for 2.2 seconds without blocking. It anchors to the given owner if that
     * owner is showing, else to the first showing window, else to the primary screen's visible
     * area. The toast is centered horizontally, and its bottom sits 36 pixels above the bottom of
     * that anchor.
     */
    private static void showAuthorized(Window owner, String message) {
        Window effectiveOwner = owner;
        if (effectiveOwner == null || !effectiveOwner.isShowing()) {
            effectiveOwner = Window.getWindows().stream()
                    .filter(Window::isShowing)
                    .findFirst()
                    .orElse(null);
        }

        Label text = new Label("已授权  " + message);
        text.setWrapText(true);
        text.setMaxWidth(460);
        text.setStyle("-fx-text-fill: white; -fx-font-size: 13px;");

        StackPane toast = new StackPane(text);
        toast.setPadding(new Insets(11, 18, 11, 18));
        toast.setMouseTransparent(true);
        toast.setStyle("-fx-background-color: #238A63; -fx-background-radius: 6; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.22), 12, 0, 0, 3);");

        // CSS and autosize run first so the preferred size includes the padding and font set
        // above; the width is at least 260. For an owner at x 100 with width 1200 and a 300-wide
        // toast, x is 100 + (1200 − 300) / 2 = 550.
        toast.applyCss();
        toast.autosize();
        double toastWidth = Math.max(260, toast.prefWidth(-1));
        double toastHeight = toast.prefHeight(toastWidth);
        toast.setPrefWidth(toastWidth);

        double x;
        double y;
        if (effectiveOwner != null) {
            x = effectiveOwner.getX() + (effectiveOwner.getWidth() - toastWidth) / 2;
            y = effectiveOwner.getY() + effectiveOwner.getHeight() - toastHeight - 36;
        } else {
            Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            x = bounds.getMinX() + (bounds.getWidth() - toastWidth) / 2;
            y = bounds.getMaxY() - toastHeight - 36;
        }

        Popup popup = new Popup();
        // Auto-fix moves the toast back onto the screen if the computed position falls outside it.
        // Auto-hide and escape are off, so only the timer below hides it.
        popup.setAutoFix(true);
        popup.setAutoHide(false);
        popup.setHideOnEscape(false);
        popup.getContent().add(toast);
        popup.show(effectiveOwner, x, y);

        PauseTransition dismiss = new PauseTransition(Duration.seconds(2.2));
        dismiss.setOnFinished(event -> popup.hide());
        dismiss.play();
    }
}
