/*
 * Builds and drives the undecorated main window as a Spring-managed JavaFX controller. It provides
 * custom title-bar chrome (dragging, maximize by button or double-click, edge resizing), a
 * workbook-type navigation bar whose rows swap FXML pages into mainContent, status-bar links, an
 * ad slot and a login/account button. Window geometry is shared state: manualMaximized gates
 * dragging and resizing, restore* keeps the pre-maximize bounds, and resize* snapshots the press.
 * Network work runs on background threads, and results reach the FX thread through Task callbacks
 * or Platform.runLater before any node is touched.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.WorkbookGeneratorApplication;
import com.example.workbookgenerator.service.AdService;
import com.example.workbookgenerator.service.AuthService;
import com.example.workbookgenerator.service.UpdateService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so the three services below are injected. Pages loaded from here
 * also get their controllers from the same context through getController.
 */
@Component
public class MainView {

    /**
     * Holds the token state behind the login button. refreshLoginButtonState re-reads it after
     * every login and logout, so the button text always follows the token.
     */
    @Autowired
    private AuthService authService;

    /**
     * Passed to AdSlotView, which fetches ad content asynchronously.
     */
    @Autowired
    private AdService adService;

    /**
     * checkForUpdate is called on a background Task thread, and startUpdate is called from the
     * update dialog on the FX thread.
     */
    @Autowired
    private UpdateService updateService;

    /**
     * These are not applied during initialize, because the stage does not exist yet; they are set
     * later in a Platform.runLater. The resize drag reads them back through
     * Stage.getMinWidth/getMinHeight as its lower clamp.
     */
    private static final double MIN_WINDOW_WIDTH = 1240;
    private static final double MIN_WINDOW_HEIGHT = 720;
    /**
     * Root node of the scene. It carries the "maximized" style class and the resize cursor, and
     * its width and height define where the resize border band lies.
     */
    @FXML
    private StackPane windowRoot;

    @FXML
    private AnchorPane mainContent;

    @FXML
    private HBox workbookNavBar;

    /**
     * Mouse filters on this node implement dragging and double-click maximize. getStage also uses
     * its scene to find the window.
     */
    @FXML
    private HBox titleBar;

    @FXML
    private HBox userControls;

    @FXML
    private StackPane adSlotContainer;

    /**
     * Presses whose target is inside this box are excluded from title-bar dragging and
     * double-click handling, so the window buttons never move the window.
     */
    @FXML
    private HBox windowControls;

    @FXML
    private Button minimizeBtn;

    @FXML
    private Button maximizeBtn;

    @FXML
    private Button closeBtn;

    @FXML
    private Button moreMenuBtn;

    @FXML
    private Button loginBtn;

    @FXML
    private Label officialWebsiteLink;

    @FXML
    private Label onlineServiceLink;

    @FXML
    private Label versionLabel;

    /**
     * Created in initWorkbookNavBar. updateNavigationButtonStyle treats a null mathNav as "nav bar
     * not built yet" and returns early.
     */
    private HoverNavMenu mathNav;
    private HoverNavMenu chineseNav;
    private HoverNavMenu englishNav;
    private HoverNavMenu blankNav;

    /**
     * Pointer position minus stage origin at press time, which keeps the grab point under the
     * cursor. Example: stage at x=100 and press at screenX=160 gives offset 60; dragging to
     * screenX=300 puts the stage at x=240.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    /**
     * True only between the two branches of toggleManualMaximize. The restore fields hold the
     * bounds the window had before it was stretched to the screen's visual bounds.
     */
    private boolean manualMaximized;
    private double restoreX;
    private double restoreY;
    private double restoreW;
    private double restoreH;

    /**
     * Width in scene pixels of the band along each edge where a press starts a resize instead of
     * reaching the content.
     */
    private static final double RESIZE_BORDER = 8;
    /**
     * Recomputed on every mouse move and then read by the press and drag filters. NONE lets events
     * pass through to the children untouched.
     */
    private ResizeMode resizeMode = ResizeMode.NONE;
    /**
     * Pointer and stage bounds captured at press. Each drag event recomputes size from these and
     * the total pointer delta, not from the previous drag step.
     */
    private double resizeStartX;
    private double resizeStartY;
    private double resizeStartStageX;
    private double resizeStartStageY;
    private double resizeStartStageW;
    private double resizeStartStageH;

    private static final String OFFICIAL_URL = "https://www.workbook-maker.example/";
    /**
     * Evaluated once at class load. The system property replaces only the base URL, and the
     * endpoint path is always appended.
     */
    private static final String FEEDBACK_API_URL = System.getProperty("workbook.api.base-url", "https://api-web.workbook-maker.example") + "/soft_desktop/get_feedback_url";

    @FXML
    public void initialize() {
        // Order matters: the nav menus must exist before loadTemplateSelectionView at the end
        // marks one as selected. initLoginButton loads the saved token before its first refresh.
        initWorkbookNavBar();
        initAdSlot();
        initTitleBarIcons();
        initWindowChrome();
        initWindowResize();
        initStatusBarLinks();
        initLoginButton();
        initVersionLabel();
        // Opens on the math page, which also marks mathNav as selected.
        loadTemplateSelectionView("math");
    }

    private void initVersionLabel() {
        if (versionLabel != null) {
            // Skipped when the FXML defines no versionLabel.
            versionLabel.setText("版本号: V1.0.3");
        }
    }

    /**
     * Each button drops its text so only the SVG graphic shows. Buttons missing from the FXML are
     * skipped individually.
     */
    private void initTitleBarIcons() {
        if (moreMenuBtn != null) {
            moreMenuBtn.setText(null);
            moreMenuBtn.setGraphic(createHamburgerIcon());
        }
        if (minimizeBtn != null) {
            minimizeBtn.setText(null);
            minimizeBtn.setGraphic(createMinimizeIcon());
        }
        if (maximizeBtn != null) {
            maximizeBtn.setText(null);
            maximizeBtn.setGraphic(createMaximizeIcon());
        }
        if (closeBtn != null) {
            closeBtn.setText(null);
            SVGPath closeIcon = createCloseIcon();
            // The inline fill style takes precedence over any stylesheet rule for the added class.
            closeIcon.getStyleClass().add("titlebar-close-icon");
            closeIcon.setStyle("-fx-fill: black;");
            closeBtn.setGraphic(closeIcon);
        }
    }

    private SVGPath createHamburgerIcon() {
        SVGPath p = new SVGPath();
        // Each factory returns a fresh node, because a JavaFX node can be the graphic of only one
        // button at a time.
        p.setContent("M3 4H13V5.8H3ZM3 7.1H13V8.9H3ZM3 10.2H13V12H3Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    private SVGPath createMinimizeIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M3 9H13V11H3Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    private SVGPath createMaximizeIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M4 4H12V12H4ZM5.6 5.6V10.4H10.4V5.6Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    private SVGPath createCloseIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M4.2 5.4L5.4 4.2L8 6.8L10.6 4.2L11.8 5.4L9.2 8L11.8 10.6L10.6 11.8L8 9.2L5.4 11.8L4.2 10.6L6.8 8Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    private SVGPath createRestoreIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M4 6H10V12H4ZM6 2H12V8H11V3H6Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    /**
     * Creates a new graphic on every call from the current manualMaximized value. It must run
     * after each toggle, or the icon shows the wrong state.
     */
    private void updateMaximizeIcon() {
        if (maximizeBtn == null) {
            return;
        }
        if (manualMaximized) {
            maximizeBtn.setGraphic(createRestoreIcon());
        } else {
            maximizeBtn.setGraphic(createMaximizeIcon());
        }
    }

    /**
     * Walks the parent chain from the event target up to the root. It returns true when
     * windowControls is the node itself or any ancestor, and false for null or when the root is
     * reached.
     */
    private boolean isInWindowControls(Node node) {
        if (node == null) {
            return false;
        }
        Node current = node;
        while (current != null) {
            if (current == windowControls) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Both links are optional in the FXML. The website link opens a fixed URL, while the service
     * link first fetches its URL from the server.
     */
    private void initStatusBarLinks() {
        if (officialWebsiteLink != null) {
            officialWebsiteLink.setOnMouseClicked(e -> {
                openUrl(OFFICIAL_URL);
            });
        }

        if (onlineServiceLink != null) {
            onlineServiceLink.setOnMouseClicked(e -> {
                handleFeedbackClick();
            });
        }
    }

    /**
     * Fetches the feedback page URL off the FX thread, then opens it in a browser. Any failure
     * ends in an error dialog.
     */
    private void handleFeedbackClick() {
        // 使用后台线程请求反馈 URL
        Task<String> task = new Task<>() {
            @Override
            protected String call() throws Exception {
                java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
                java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                        .uri(URI.create(FEEDBACK_API_URL))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString("soft_number=YOUR_SOFT_NUMBER"))
                        .build();
                
                // client.send blocks this worker thread until the full body has been read as a
                // string.
                java.net.http.HttpResponse<String> response = client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    // 响应格式如：{"code":1,"msg":"成功","url":"https:\/\/www.workbook-maker.example\/..."}
                    String body = response.body();
                    // 简单解析 url 字段
                    if (body.contains("\"code\":1") && body.contains("\"url\":\"")) {
                        // Finds the url value by plain string search, not a JSON parser. The 7 is
                        // the length of the "url":" marker, so start points at the value's first
                        // character. Example: body {"code":1,"url":"a\/b"} gives the substring
                        // a\/b, which becomes a/b after unescaping.
                        int start = body.indexOf("\"url\":\"") + 7;
                        int end = body.indexOf("\"", start);
                        String url = body.substring(start, end).replace("\\/", "/");
                        // A URL whose query ends with an empty soft_number is completed with the
                        // same value sent in the request body.
                        if (url.endsWith("soft_number=")) {
                            url = url + "YOUR_SOFT_NUMBER";
                        }
                        return url;
                    }
                }
                // Reached for a non-200 status or a body lacking code 1 or a url. The exception
                // routes control to onFailed.
                throw new RuntimeException("获取反馈链接失败: " + response.body());
            }
        };

        // Runs on the FX thread. A blank or null URL is ignored silently.
        task.setOnSucceeded(e -> {
            String url = task.getValue();
            if (url != null && !url.isBlank()) {
                openUrl(url);
            }
        });

        // Only the exception message goes to stderr. The user sees a blocking dialog with a
        // generic network message.
        task.setOnFailed(e -> {
            Throwable ex = task.getException();
            System.err.println("[MainView] Failed to fetch feedback URL: " + ex.getMessage());
            showInfoMessageDialog("错误", "无法获取问题反馈页面，请检查网络连接或稍后再试。");
        });

        // Runs call() on a separate thread, so the blocking HTTP request never freezes the UI.
        new Thread(task).start();
    }

    private void initAdSlot() {
        if (adSlotContainer == null) {
            return;
        }

        // Clearing first keeps a second call from stacking two ad views.
        adSlotContainer.getChildren().clear();
        
        // 创建广告位视图
        AdSlotView adSlotView = new AdSlotView();
        adSlotContainer.getChildren().add(adSlotView);
        
        // 异步加载广告（应用ID 和 adv_position_01 位置ID）
        adSlotView.loadAdAsync(adService, "YOUR_SOFT_NUMBER", "adv_position_01");
    }

    /**
     * Restores a saved token before the first refresh, so a previous session shows as logged in at
     * startup.
     */
    private void initLoginButton() {
        if (loginBtn == null) {
            return;
        }

        if (authService != null) {
            authService.loadTokenFromLocal();
        }
        refreshLoginButtonState();

        loginBtn.setOnAction(e -> {
            // A valid token opens the account popup. Otherwise a browser login starts.
            if (authService != null && authService.hasToken() && authService.checkLogin(authService.getToken())) {
                showAccountPopup();
                return;
            }

            try {
                // The nonce ties the browser login to this client. The same value goes in the URL
                // and to the poll task, which waits for the token issued for it.
                String clientNonce = authService.generateSignedClientNonce();
                String webLoginUrl = authService.getWebLoginUrl();
                String loginUrl = webLoginUrl + "?client_type=desktop&client_nonce=" + clientNonce;
                // The modal progress dialog and its poll thread start before the browser opens, so
                // no token is missed while the browser loads.
                showLoginProgressDialog(clientNonce);
                openUrl(loginUrl);
            } catch (Exception ex) {
                // Failures building the URL, such as nonce generation errors, are shown with their
                // message instead of propagating out of the handler.
                showInfoDialog("登录失败", ex.getMessage());
            }
        });
    }

    private void refreshLoginButtonState() {
        if (loginBtn == null) {
            return;
        }
        // A token counts only if checkLogin accepts it. A stored but rejected token is cleared in
        // the else branch, so later hasToken calls return false.
        boolean loggedIn = authService != null
                && authService.hasToken()
                && authService.checkLogin(authService.getToken());

        if (loggedIn) {
            String accountName = authService.getDisplayAccountName();
            loginBtn.setText(null);
            loginBtn.setGraphic(createLoggedInButtonGraphic(accountName));
            loginBtn.setDisable(false);
        } else {
            if (authService != null) {
                authService.clearToken();
            }
            loginBtn.setGraphic(null);
            loginBtn.setText("登录");
            loginBtn.setDisable(false);
        }
    }

    /**
     * Fixed 22-pixel avatar with the name next to it. A null name shows as an empty label.
     */
    private Node createLoggedInButtonGraphic(String accountName) {
        HBox box = new HBox(8);
        box.setAlignment(Pos.CENTER_LEFT);

        StackPane avatar = new StackPane();
        avatar.getStyleClass().add("user-avatar");
        avatar.setMinSize(22, 22);
        avatar.setPrefSize(22, 22);
        avatar.setMaxSize(22, 22);

        SVGPath person = new SVGPath();
        person.setContent("M12 12c2.21 0 4-1.79 4-4S14.21 4 12 4 8 5.79 8 8s1.79 4 4 4zm0 2c-3.33 0-8 1.67-8 5v1h16v-1c0-3.33-4.67-5-8-5z");
        person.getStyleClass().add("user-avatar-icon");
        person.setScaleX(0.7);
        person.setScaleY(0.7);
        avatar.getChildren().add(person);

        Label name = new Label(accountName == null ? "" : accountName);
        name.getStyleClass().add("user-name");

        box.getChildren().addAll(avatar, name);
        return box;
    }

    /**
     * Transparent, non-modal popup. It closes on logout, on the close link, on a click on the
     * overlay outside the card, on Escape, or when it loses focus.
     */
    private void showAccountPopup() {
        Stage owner = getStage();
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.NONE);
        if (owner != null) {
            dialog.initOwner(owner);
        }

        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("account-overlay");

        VBox card = new VBox(10);
        card.getStyleClass().add("account-card");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(24, 28, 22, 28));
        card.setPrefWidth(420);

        StackPane bigAvatarWrap = new StackPane();
        bigAvatarWrap.setPrefSize(92, 92);
        StackPane bigAvatar = new StackPane();
        bigAvatar.getStyleClass().add("account-avatar");
        bigAvatar.setMinSize(92, 92);
        bigAvatar.setPrefSize(92, 92);
        bigAvatar.setMaxSize(92, 92);

        SVGPath person = new SVGPath();
        person.setContent("M12 12c2.21 0 4-1.79 4-4S14.21 4 12 4 8 5.79 8 8s1.79 4 4 4zm0 2c-3.33 0-8 1.67-8 5v1h16v-1c0-3.33-4.67-5-8-5z");
        person.getStyleClass().add("account-avatar-icon");
        person.setScaleX(2.2);
        person.setScaleY(2.2);
        bigAvatar.getChildren().add(person);
        bigAvatarWrap.getChildren().add(bigAvatar);

        Label accountName = new Label(authService.getDisplayAccountName());
        accountName.getStyleClass().add("account-name");

        Label statusText = new Label("已登录星桥账号");
        statusText.getStyleClass().add("account-subtitle");

        Button logoutBtn = new Button("退出当前账号");
        logoutBtn.getStyleClass().add("account-logout-button");
        logoutBtn.setPrefHeight(44);
        logoutBtn.setMaxWidth(Double.MAX_VALUE);
        logoutBtn.setGraphic(createLogoutIcon());

        Label closeLink = new Label("关闭窗口");
        closeLink.getStyleClass().add("account-close-link");

        VBox.setMargin(logoutBtn, new Insets(18, 0, 6, 0));
        VBox.setMargin(closeLink, new Insets(4, 0, 0, 0));

        card.getChildren().addAll(bigAvatarWrap, accountName, statusText, logoutBtn, closeLink);
        overlay.getChildren().add(card);

        Scene scene = new Scene(overlay);
        scene.setFill(Color.TRANSPARENT);
        // The popup has its own scene, so the application stylesheet must be attached again for
        // the account-* classes to apply.
        scene.getStylesheets().add(getClass().getResource("/application.css").toExternalForm());
        dialog.setScene(scene);

        // Logout clears the token before the refresh, so the button falls back to its login text.
        logoutBtn.setOnAction(e -> {
            if (authService != null) {
                authService.clearToken();
            }
            dialog.close();
            refreshLoginButtonState();
        });

        closeLink.setOnMouseClicked(e -> dialog.close());

        overlay.setOnMouseClicked(e -> {
            // Clicks on the card bubble up to the overlay with the card or its children as target,
            // so only clicks on the bare overlay close the popup.
            if (e.getTarget() == overlay) {
                dialog.close();
            }
        });

        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            }
        });

        // Centering waits until the popup is shown because the card has no laid-out size before
        // then. Example: owner x=0, width 1240 and card width 420 give dialog x=410.
        dialog.setOnShown(e -> {
            if (owner != null) {
                dialog.setX(owner.getX() + (owner.getWidth() - card.getWidth()) / 2.0);
                dialog.setY(owner.getY() + (owner.getHeight() - card.getHeight()) / 2.0);
            }
        });

        dialog.show();
        // Added after show() so the popup closes as soon as focus moves elsewhere, such as a click
        // back on the main window.
        dialog.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (Boolean.FALSE.equals(newVal)) {
                dialog.close();
            }
        });
    }

    private Node createLogoutIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M10 17l5-5-5-5v10z M4 4h6v2H4v12h6v2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z");
        p.getStyleClass().add("account-logout-icon");
        return p;
    }

    /**
     * Standard blocking alert owned by the main stage. A null message becomes an empty string so
     * the alert still renders.
     */
    private void showInfoDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message == null ? "" : message);
        alert.initOwner(getStage());
        alert.showAndWait();
    }

    /**
     * Window-modal dialog that blocks the main window while a background task waits for the
     * browser login to produce a token for clientNonce.
     */
    private void showLoginProgressDialog(String clientNonce) {
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(getStage());

        StackPane overlay = new StackPane();
        overlay.setStyle("-fx-background-color: rgba(0,0,0,0.18);");

        VBox card = new VBox(14);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(18, 22, 16, 22));
        card.setPrefWidth(360);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: #E5E7EB; -fx-border-width: 1;");

        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(44, 44);

        Label tip = new Label("请在浏览器中完成登录…");
        tip.setStyle("-fx-text-fill: #374151; -fx-font-size: 13px;");

        Button cancel = new Button("取消");
        cancel.setMinWidth(90);
        cancel.setPrefHeight(34);
        cancel.setFocusTraversable(false);
        cancel.setStyle("-fx-background-color: #F3F4F6; -fx-text-fill: #374151; -fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: transparent;");

        card.getChildren().addAll(progress, tip, cancel);
        overlay.getChildren().add(card);

        Scene scene = new Scene(overlay);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        Task<Void> pollTask = new Task<>() {
            @Override
            protected Void call() {
                try {
                    // pollToken blocks this worker thread until it returns a token or throws.
                    // Either outcome closes the dialog.
                    String t = authService.pollToken(clientNonce, 300, 2000);
                    boolean ok = authService.checkLogin(t);
                    // This task has no onSucceeded handler, so the result is posted to the FX
                    // thread manually. The dialog closes first, and the token is persisted only
                    // after checkLogin accepts it.
                    Platform.runLater(() -> {
                        dialog.close();
                        if (ok) {
                            if (authService != null) {
                                authService.persistTokenToLocal();
                            }
                            refreshLoginButtonState();
                        } else {
                            showInfoDialog("登录失败", "登录校验未通过，请重试");
                        }
                    });
                } catch (Exception ex) {
                    // Any exception from polling or checking ends here, and its message is shown
                    // as a login failure.
                    Platform.runLater(() -> {
                        dialog.close();
                        showInfoDialog("登录失败", ex.getMessage());
                    });
                }
                return null;
            }
        };

        Thread pollThread = new Thread(pollTask, "login-poll-thread");
        // A daemon thread does not keep the JVM running if the app exits while polling.
        pollThread.setDaemon(true);
        pollThread.start();

        cancel.setOnAction(e -> dialog.close());
        dialog.show();
    }

    /**
     * Opens a URL in the system browser and ignores null or blank input. HostServices is tried
     * first and AWT Desktop.browse second; every failure is logged, never thrown to the caller.
     */
    private void openUrl(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        System.out.println("[MainView] openUrl -> " + url);
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException, which the outer
            // catch logs.
            URI uri = URI.create(url);
            try {
                WorkbookGeneratorApplication.getInstance().getHostServices().showDocument(uri.toString());
                System.out.println("[MainView] openUrl: HostServices.showDocument OK");
                return;
            } catch (Exception ex) {
                System.out.println("[MainView] openUrl: HostServices failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
            }

            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(uri);
                System.out.println("[MainView] openUrl: Desktop.browse OK");
            } else {
                System.out.println("[MainView] openUrl: Desktop not supported");
            }
        } catch (Exception ex) {
            System.out.println("[MainView] openUrl failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }
    }

    /**
     * Wires the title bar. The window buttons and titleBar are used without null checks, so the
     * FXML must define them.
     */
    private void initWindowChrome() {
        closeBtn.setOnAction(e -> {
            Stage s = getStage();
            if (s != null) {
                s.close();
            }
        });
        minimizeBtn.setOnAction(e -> {
            Stage s = getStage();
            if (s != null) {
                s.setIconified(true);
            }
        });
        maximizeBtn.setOnAction(e -> {
            toggleManualMaximize();
            updateMaximizeIcon();
        });

        // Event filters run before the children's handlers and this one does not consume, so
        // buttons in the title bar still receive their clicks.
        titleBar.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            Stage s = getStage();
            if (s == null) {
                return;
            }
            Node t = (Node) e.getTarget();
            if (isInWindowControls(t)) {
                return;
            }
            dragOffsetX = e.getScreenX() - s.getX();
            dragOffsetY = e.getScreenY() - s.getY();
        });

        // Dragging is ignored while maximized, so the window stays aligned to the screen bounds.
        titleBar.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            Stage s = getStage();
            if (s == null || manualMaximized) {
                return;
            }
            Node t = (Node) e.getTarget();
            if (isInWindowControls(t)) {
                return;
            }
            s.setX(e.getScreenX() - dragOffsetX);
            s.setY(e.getScreenY() - dragOffsetY);
        });

        titleBar.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // Only a double-click outside the window buttons toggles maximize. It is consumed so
            // children do not also react.
            if (e.getClickCount() == 2) {
                Node t = (Node) e.getTarget();
                if (isInWindowControls(t)) {
                    return;
                }
                toggleManualMaximize();
                updateMaximizeIcon();
                e.consume();
            }
        });

        // Built once and reused. The more button toggles it, placing it below the button with a
        // 4-pixel gap.
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("titlebar-menu");
        MenuItem checkUpdate = new MenuItem("检查更新");
        MenuItem about = new MenuItem("关于我们");
        about.setOnAction(e -> openUrl(OFFICIAL_URL));
        checkUpdate.setOnAction(e -> showLatestVersionDialog());
        menu.getItems().addAll(checkUpdate, about);

        moreMenuBtn.setOnAction(e -> {
            if (menu.isShowing()) {
                menu.hide();
            } else {
                menu.show(moreMenuBtn, javafx.geometry.Side.BOTTOM, 0, 4);
            }
        });

        // Without pickOnBounds, the empty space between buttons does not pick these boxes, so a
        // press there targets the title bar and starts a drag.
        if (userControls != null) {
            userControls.setPickOnBounds(false);
        }
        if (windowControls != null) {
            windowControls.setPickOnBounds(false);
        }

        // During initialize the scene is not attached to a window yet and getStage returns null.
        // Deferring lets the minimum size and initial style apply once the stage exists.
        Platform.runLater(() -> {
            Stage s = getStage();
            if (s != null) {
                s.setMinWidth(MIN_WINDOW_WIDTH);
                s.setMinHeight(MIN_WINDOW_HEIGHT);
            }
            applyMaximizedStyle(false);
            updateMaximizeIcon();
        });
    }

    /**
     * Filters on the root see every mouse event first. When a resize is active the press and drags
     * are consumed so the content underneath does not react.
     */
    private void initWindowResize() {
        windowRoot.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            if (manualMaximized) {
                windowRoot.setCursor(Cursor.DEFAULT);
                resizeMode = ResizeMode.NONE;
                return;
            }
            // Mouse-moved events stop while a button is held, so the mode picked here stays fixed
            // for the whole drag.
            resizeMode = calcResizeMode(e.getSceneX(), e.getSceneY());
            windowRoot.setCursor(cursorForMode(resizeMode));
        });

        windowRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (manualMaximized) {
                return;
            }
            if (resizeMode == ResizeMode.NONE) {
                return;
            }
            Stage s = getStage();
            if (s == null) {
                return;
            }
            resizeStartX = e.getScreenX();
            resizeStartY = e.getScreenY();
            resizeStartStageX = s.getX();
            resizeStartStageY = s.getY();
            resizeStartStageW = s.getWidth();
            resizeStartStageH = s.getHeight();
            // Consuming the press keeps a border press from also starting a title-bar drag or
            // clicking a control.
            e.consume();
        });

        windowRoot.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (manualMaximized) {
                return;
            }
            if (resizeMode == ResizeMode.NONE) {
                return;
            }
            Stage s = getStage();
            if (s == null) {
                return;
            }

            // West and north edges move the origin by the amount the size changed so the opposite
            // edge stays put. Example for W: start x=100, width 1300, dx=+100 gives width
            // clamp(1200)=1240 and x=100+60=160, so the right edge stays at 1400.
            double dx = e.getScreenX() - resizeStartX;
            double dy = e.getScreenY() - resizeStartY;

            double newX = resizeStartStageX;
            double newY = resizeStartStageY;
            double newW = resizeStartStageW;
            double newH = resizeStartStageH;

            switch (resizeMode) {
                case E -> newW = clamp(resizeStartStageW + dx, s.getMinWidth(), Double.MAX_VALUE);
                case W -> {
                    newW = clamp(resizeStartStageW - dx, s.getMinWidth(), Double.MAX_VALUE);
                    newX = resizeStartStageX + (resizeStartStageW - newW);
                }
                case N -> {
                    newH = clamp(resizeStartStageH - dy, s.getMinHeight(), Double.MAX_VALUE);
                    newY = resizeStartStageY + (resizeStartStageH - newH);
                }
                case S -> newH = clamp(resizeStartStageH + dy, s.getMinHeight(), Double.MAX_VALUE);
                case NE -> {
                    newW = clamp(resizeStartStageW + dx, s.getMinWidth(), Double.MAX_VALUE);
                    newH = clamp(resizeStartStageH - dy, s.getMinHeight(), Double.MAX_VALUE);
                    newY = resizeStartStageY + (resizeStartStageH - newH);
                }
                case NW -> {
                    newW = clamp(resizeStartStageW - dx, s.getMinWidth(), Double.MAX_VALUE);
                    newX = resizeStartStageX + (resizeStartStageW - newW);
                    newH = clamp(resizeStartStageH - dy, s.getMinHeight(), Double.MAX_VALUE);
                    newY = resizeStartStageY + (resizeStartStageH - newH);
                }
                case SE -> {
                    newW = clamp(resizeStartStageW + dx, s.getMinWidth(), Double.MAX_VALUE);
                    newH = clamp(resizeStartStageH + dy, s.getMinHeight(), Double.MAX_VALUE);
                }
                case SW -> {
                    newW = clamp(resizeStartStageW - dx, s.getMinWidth(), Double.MAX_VALUE);
                    newX = resizeStartStageX + (resizeStartStageW - newW);
                    newH = clamp(resizeStartStageH + dy, s.getMinHeight(), Double.MAX_VALUE);
                }
            }

            // All four bounds are written every time, even those the current mode leaves
            // unchanged.
            s.setX(newX);
            s.setY(newY);
            s.setWidth(newW);
            s.setHeight(newH);
            e.consume();
        });

        windowRoot.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (resizeMode != ResizeMode.NONE) {
                // After a resize, the mode and cursor are recomputed for where the pointer now is,
                // which may be off the border.
                resizeMode = calcResizeMode(e.getSceneX(), e.getSceneY());
                windowRoot.setCursor(cursorForMode(resizeMode));
            }
        });
    }

    /**
     * Corners are tested before edges, so the overlap of two bands wins. Example: width 1240,
     * sceneX=1235 (≥1232) and sceneY=3 (≤8) give NE.
     */
    private ResizeMode calcResizeMode(double sceneX, double sceneY) {
        double w = windowRoot.getWidth();
        double h = windowRoot.getHeight();
        boolean left = sceneX <= RESIZE_BORDER;
        boolean right = sceneX >= w - RESIZE_BORDER;
        boolean top = sceneY <= RESIZE_BORDER;
        boolean bottom = sceneY >= h - RESIZE_BORDER;

        if (top && left) {
            return ResizeMode.NW;
        }
        if (top && right) {
            return ResizeMode.NE;
        }
        if (bottom && left) {
            return ResizeMode.SW;
        }
        if (bottom && right) {
            return ResizeMode.SE;
        }
        if (left) {
            return ResizeMode.W;
        }
        if (right) {
            return ResizeMode.E;
        }
        if (top) {
            return ResizeMode.N;
        }
        if (bottom) {
            return ResizeMode.S;
        }
        return ResizeMode.NONE;
    }

    private Cursor cursorForMode(ResizeMode m) {
        return switch (m) {
            case E -> Cursor.E_RESIZE;
            case W -> Cursor.W_RESIZE;
            case N -> Cursor.N_RESIZE;
            case S -> Cursor.S_RESIZE;
            case NE -> Cursor.NE_RESIZE;
            case NW -> Cursor.NW_RESIZE;
            case SE -> Cursor.SE_RESIZE;
            case SW -> Cursor.SW_RESIZE;
            default -> Cursor.DEFAULT;
        };
    }

    /**
     * When min exceeds max the result is min, because max is applied last.
     */
    private double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Stretches the window to the visual bounds of its current screen, not via Stage.setMaximized,
     * and saves the bounds first so the second call restores them exactly.
     */
    private void toggleManualMaximize() {
        Stage s = getStage();
        if (s == null) {
            return;
        }
        if (!manualMaximized) {
            restoreX = s.getX();
            restoreY = s.getY();
            restoreW = s.getWidth();
            restoreH = s.getHeight();

            javafx.geometry.Rectangle2D vb = getVisualBoundsForStage(s);
            s.setX(vb.getMinX());
            s.setY(vb.getMinY());
            s.setWidth(vb.getWidth());
            s.setHeight(vb.getHeight());
            manualMaximized = true;
            applyMaximizedStyle(true);
        } else {
            s.setX(restoreX);
            s.setY(restoreY);
            s.setWidth(restoreW);
            s.setHeight(restoreH);
            manualMaximized = false;
            applyMaximizedStyle(false);
        }
    }

    /**
     * Uses the window's centre point. Example: x=2000, width 1240 gives cx=2620, which picks
     * whichever screen's full bounds contain it; if no screen does, the primary's visual bounds
     * are used.
     */
    private javafx.geometry.Rectangle2D getVisualBoundsForStage(Stage s) {
        double cx = s.getX() + s.getWidth() / 2.0;
        double cy = s.getY() + s.getHeight() / 2.0;
        for (Screen screen : Screen.getScreens()) {
            if (screen.getBounds().contains(cx, cy)) {
                return screen.getVisualBounds();
            }
        }
        return Screen.getPrimary().getVisualBounds();
    }

    private void applyMaximizedStyle(boolean maximized) {
        if (windowRoot == null) {
            return;
        }
        if (maximized) {
            // The guard keeps the class from being added twice, so a single remove fully clears
            // it.
            if (!windowRoot.getStyleClass().contains("maximized")) {
                windowRoot.getStyleClass().add("maximized");
            }
        } else {
            windowRoot.getStyleClass().remove("maximized");
        }
    }

    private Stage getStage() {
        // Returns null before the title bar is in a scene or while the scene has no window, which
        // is why callers check for null.
        return titleBar != null && titleBar.getScene() != null ? (Stage) titleBar.getScene().getWindow() : null;
    }

    /**
     * Shows a loading dialog, checks for updates off the FX thread, then replaces the loading
     * dialog with either the update prompt or an up-to-date message.
     */
    private void showLatestVersionDialog() {
        Stage owner = getStage();
        Stage loadingDialog = showLoadingDialog(owner, "正在检查更新...");

        Task<UpdateService.UpdateInfo> checkTask = new Task<>() {
            @Override
            protected UpdateService.UpdateInfo call() {
                return updateService.checkForUpdate();
            }
        };

        checkTask.setOnSucceeded(e -> {
            loadingDialog.close();
            UpdateService.UpdateInfo info = checkTask.getValue();
            // A null result is treated the same as "no update".
            if (info != null && info.hasUpdate) {
                showUpdateAvailableDialog(info);
            } else {
                showInfoMessageDialog("提示", "当前已是最新版本！");
            }
        });

        checkTask.setOnFailed(e -> {
            loadingDialog.close();
            showInfoMessageDialog("检查失败", "无法连接到更新服务器，请稍后再试。");
        });

        new Thread(checkTask).start();
    }

    /**
     * Non-blocking so the caller can start its task. The caller owns the returned stage and must
     * close it. Centering uses an assumed 200×120 size because the real size is unknown before
     * show; example: owner x=100, width 1240 gives x=620.
     */
    private Stage showLoadingDialog(Stage owner, String message) {
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);

        VBox root = new VBox(15);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(20, 30, 20, 30));
        root.setStyle("-fx-background-color: white; -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: #E5E7EB;");

        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(40, 40);

        Label lbl = new Label(message);
        lbl.setStyle("-fx-text-fill: #374151; -fx-font-size: 13px;");

        root.getChildren().addAll(pi, lbl);
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        // Position center of owner
        if (owner != null) {
            dialog.setX(owner.getX() + (owner.getWidth() - 200) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - 120) / 2);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Blocks with showAndWait until OK is pressed. The position assumes a 380×200 card centred on
     * the owner.
     */
    private void showInfoMessageDialog(String titleStr, String message) {
        Stage owner = getStage();
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);

        VBox card = new VBox();
        card.setPrefWidth(380);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: #E5E7EB;");

        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(12, 16, 12, 16));
        Label titleLabel = new Label(titleStr);
        titleLabel.setStyle("-fx-text-fill: #111827; -fx-font-size: 14px; -fx-font-weight: bold;");
        header.getChildren().add(titleLabel);

        VBox content = new VBox();
        content.setPadding(new Insets(20, 24, 20, 24));
        Label msgLabel = new Label(message);
        msgLabel.setWrapText(true);
        msgLabel.setStyle("-fx-text-fill: #374151; -fx-font-size: 13px;");
        content.getChildren().add(msgLabel);

        HBox footer = new HBox();
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(0, 24, 18, 24));
        Button okBtn = new Button("确定");
        okBtn.setPrefSize(80, 32);
        okBtn.setStyle("-fx-background-color: #10B981; -fx-text-fill: white; -fx-background-radius: 6;");
        okBtn.setOnAction(e -> dialog.close());
        footer.getChildren().add(okBtn);

        card.getChildren().addAll(header, content, footer);
        Scene scene = new Scene(card);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        if (owner != null) {
            dialog.setX(owner.getX() + (owner.getWidth() - 380) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - 200) / 2);
        }

        dialog.showAndWait();
    }

    /**
     * Blocks until a choice is made. "Update now" closes the dialog before startUpdate so the
     * prompt is gone while the update runs.
     */
    private void showUpdateAvailableDialog(UpdateService.UpdateInfo info) {
        Stage owner = getStage();
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);

        VBox card = new VBox();
        card.setPrefWidth(450);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 12; -fx-border-radius: 12; -fx-border-color: #E5E7EB; -fx-border-width: 1;");

        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(15, 20, 15, 20));
        header.setStyle("-fx-border-color: #F3F4F6; -fx-border-width: 0 0 1 0;");
        Label title = new Label("发现新版本 " + info.latestVersion);
        title.setStyle("-fx-text-fill: #111827; -fx-font-size: 16px; -fx-font-weight: bold;");
        header.getChildren().add(title);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20, 25, 20, 25));
        Label logTitle = new Label("更新日志：");
        logTitle.setStyle("-fx-text-fill: #4B5563; -fx-font-size: 13px; -fx-font-weight: bold;");
        Label changelog = new Label(info.changelog);
        changelog.setWrapText(true);
        changelog.setStyle("-fx-text-fill: #6B7280; -fx-font-size: 13px; -fx-line-spacing: 5;");
        content.getChildren().addAll(logTitle, changelog);

        HBox footer = new HBox(15);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(10, 25, 25, 25));
        Button cancelBtn = new Button("稍后再说");
        cancelBtn.setPrefHeight(36);
        cancelBtn.setStyle("-fx-background-color: #F3F4F6; -fx-text-fill: #4B5563; -fx-background-radius: 8; -fx-padding: 0 20 0 20;");
        cancelBtn.setOnAction(e -> dialog.close());
        Button updateBtn = new Button("立即更新");
        updateBtn.setPrefHeight(36);
        updateBtn.setStyle("-fx-background-color: #10B981; -fx-text-fill: white; -fx-background-radius: 8; -fx-padding: 0 20 0 20; -fx-font-weight: bold;");
        updateBtn.setOnAction(e -> {
            dialog.close();
            updateService.startUpdate(info);
        });
        footer.getChildren().addAll(cancelBtn, updateBtn);

        card.getChildren().addAll(header, content, footer);
        Scene scene = new Scene(card);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        if (owner != null) {
            dialog.setX(owner.getX() + (owner.getWidth() - 450) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - 300) / 2);
        }

        dialog.showAndWait();
    }

    private void initWorkbookNavBar() {
        // Clearing first lets a re-run rebuild the bar without duplicating menus.
        workbookNavBar.getChildren().clear();

        mathNav = createNav("数学字帖", "math", new String[]{"加法练习题", "减法练习题", "乘法练习题", "除法练习题", "加减混合运算", "九九乘法表"});
        chineseNav = createNav("汉字字帖", "chinese", new String[]{"汉字描红字帖", "汉字描红拼音字帖", "汉字描红笔顺字帖", "汉字描红拼音笔顺字帖"});
        englishNav = createNav("英语字帖", "english", new String[]{"英语字母字帖", "英语单词字帖", "英语文章字帖", "音标临摹字帖"});
        blankNav = createNav("空白字帖", "blank", new String[]{"英语作业纸", "田字格作业纸", "田字格拼音作业纸", "米字格作业纸", "米字格拼音作业纸", "方格纸"});

        addNavToBar(mathNav);
        addNavToBar(chineseNav);
        addNavToBar(englishNav);
        addNavToBar(blankNav);
    }

    private void addNavToBar(HoverNavMenu nav) {
        StackPane region = nav.getButtonRegion();
        region.getStyleClass().add("nav-region-fixed");
        workbookNavBar.getChildren().add(region);
    }

    /**
     * The header click opens the type's selection page. Each dropdown row opens that page and then
     * immediately replaces it with the config page for the row's template.
     */
    private HoverNavMenu createNav(String title, String workbookType, String[] items) {
        HoverNavMenu nav = new HoverNavMenu(title);
        nav.setOnClicked(() -> loadTemplateSelectionView(workbookType));

        VBox list = new VBox();
        list.getStyleClass().add("nav-dropdown-list");
        for (String item : items) {
            Label row = new Label(item);
            row.getStyleClass().add("nav-dropdown-item");
            row.setMaxWidth(Double.MAX_VALUE);
            row.setMinWidth(Region.USE_COMPUTED_SIZE);
            row.setOnMouseClicked(e -> {
                loadTemplateSelectionView(workbookType);
                updateNavigationButtonStyle(workbookType);
                loadTemplateConfigView(workbookType, item);
                // Consuming the row click keeps it from also triggering the menu header's own
                // click handler.
                e.consume();
            });
            list.getChildren().add(row);
        }
        nav.setDropdownContent(list);
        return nav;
    }

    /**
     * Resets the saved config state of every other workbook type, loads the selection page with
     * Spring controllers and marks the nav entry. On IOException the trace is printed and the
     * current content stays.
     */
    public void loadTemplateSelectionView(String workbookType) {
        try {
            System.out.println("[MainView] loadTemplateSelectionView -> " + workbookType);
            
            // 清空其他字帖类型的配置状态
            if (!"english".equals(workbookType)) {
                TemplateConfigStateStore.clearEnglish();
            }
            if (!"blank".equals(workbookType)) {
                TemplateConfigStateStore.clearBlank();
            }
            if (!"math".equals(workbookType)) {
                TemplateConfigStateStore.clearMath();
            }
            if (!"chinese".equals(workbookType)) {
                TemplateConfigStateStore.clearChinese();
            }
            
            // 使用Spring Bean工厂加载FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/template-selection.fxml"));
            // Controllers come from the Spring context, so they have their services injected
            // rather than being built by FXMLLoader.
            loader.setControllerFactory(this::getController);
            Pane templateSelectionPane = loader.load();
            
            // 获取控制器并设置工作簿类型和初始化数据
            TemplateSelectionView controller = loader.getController();
            // The type must be set before initializeData, which loads data for it.
            controller.setWorkbookType(workbookType);
            controller.initializeData();
            
            setMainContent(templateSelectionPane);

            updateNavigationButtonStyle(workbookType);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown type matches no case, so every menu ends up unselected.
     */
    private void updateNavigationButtonStyle(String workbookType) {
        if (mathNav == null) {
            return;
        }
        mathNav.setSelected(false);
        chineseNav.setSelected(false);
        englishNav.setSelected(false);
        blankNav.setSelected(false);

        switch (workbookType) {
            case "math":
                mathNav.setSelected(true);
                break;
            case "chinese":
                chineseNav.setSelected(true);
                break;
            case "english":
                englishNav.setSelected(true);
                break;
            case "blank":
                blankNav.setSelected(true);
                break;
        }
        // Clears any hover state left on the nav regions after a dropdown click, so only the
        // selected menu keeps its highlight.
        workbookNavBar.getChildren().forEach(n -> n.pseudoClassStateChanged(
                javafx.css.PseudoClass.getPseudoClass("hover"), false));
    }

    /**
     * Chinese, English and blank workbooks each have their own config page and controller. Any
     * other type, math included, uses the generic page, which is the only one told the workbook
     * type.
     */
    public void loadTemplateConfigView(String workbookType, String templateName) {
        try {
            // 根据工作本类型选择对应的配置页面
            if ("chinese".equals(workbookType)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/chinese-template-config.fxml"));
                loader.setControllerFactory(this::getController);
                Pane pane = loader.load();
                ChineseTemplateConfigController controller = loader.getController();
                controller.setTemplateName(templateName);
                controller.initializeData();
                setMainContent(pane);
                return;
            }
            if ("english".equals(workbookType)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/english-template-config.fxml"));
                loader.setControllerFactory(this::getController);
                Pane pane = loader.load();
                EnglishTemplateConfigController controller = loader.getController();
                controller.setTemplateName(templateName);
                controller.initializeData();
                setMainContent(pane);
                return;
            }
            if ("blank".equals(workbookType)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/blank-template-config.fxml"));
                loader.setControllerFactory(this::getController);
                Pane pane = loader.load();
                BlankTemplateConfigController controller = loader.getController();
                controller.setTemplateName(templateName);
                controller.initializeData();
                setMainContent(pane);
                return;
            }

            // 默认使用通用配置页面（用于数学字帖等其他类型）
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/template-config.fxml"));
            loader.setControllerFactory(this::getController);
            Pane templateConfigPane = loader.load();
            
            // 获取控制器并设置工作簿类型、模板名称和初始化数据
            TemplateConfigView controller = loader.getController();
            controller.setWorkbookType(workbookType);
            controller.setTemplateName(templateName);
            controller.initializeData();
            
            setMainContent(templateConfigPane);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever page was shown. The zero anchors on all four sides make the new pane fill
     * the content area.
     */
    private void setMainContent(Pane content) {
        mainContent.getChildren().clear();
        AnchorPane.setTopAnchor(content, 0.0);
        AnchorPane.setBottomAnchor(content, 0.0);
        AnchorPane.setLeftAnchor(content, 0.0);
        AnchorPane.setRightAnchor(content, 0.0);
        mainContent.getChildren().add(content);
    }
    
    /**
     * Spring控制器工厂
     */
    private <T> T getController(Class<T> type) {
        // Resolves the controller by class from the application's Spring context.
        return WorkbookGeneratorApplication.getSpringContext().getBean(type);
    }

    /**
     * One compass value per edge or corner being dragged. NONE means the pointer is outside every
     * border band.
     */
    private enum ResizeMode {
        NONE, E, W, N, S, NE, NW, SE, SW
    }
}
