/*
 * Drives the running program's main window against the test API server, covering the title-bar
 * sign-in, the ad slot, the update check, the about and official-site links, and the feedback
 * link. Each test acts on JavaFX nodes through fx or fxLater and then waits with waitUntil or
 * awaitWindowWithText for the window or the server to react. The URLs the program tries to open
 * are read from its output between outputMark and outputSince. The server's reply overrides and
 * latest version are static state shared by all tests, so resetServer restores them after each
 * one.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.ProgramTestSupport.API;
import static com.example.workbookgenerator.ProgramTestSupport.awaitWindowWithText;
import static com.example.workbookgenerator.ProgramTestSupport.click;
import static com.example.workbookgenerator.ProgramTestSupport.closeWindow;
import static com.example.workbookgenerator.ProgramTestSupport.find;
import static com.example.workbookgenerator.ProgramTestSupport.fx;
import static com.example.workbookgenerator.ProgramTestSupport.fxLater;
import static com.example.workbookgenerator.ProgramTestSupport.labeled;
import static com.example.workbookgenerator.ProgramTestSupport.outputMark;
import static com.example.workbookgenerator.ProgramTestSupport.outputSince;
import static com.example.workbookgenerator.ProgramTestSupport.stage;
import static com.example.workbookgenerator.ProgramTestSupport.texts;
import static com.example.workbookgenerator.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.service.AdService;
import com.example.workbookgenerator.view.AdSlotView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in, ad slot, update check and feedback link, through the main window. */
class TitleBarServicesTest {

    /**
     * The program starts once for the whole class, so every test shares one main window and no
     * test may rely on running in any particular order.
     */
    @BeforeAll
    static void start() throws Exception {
        ProgramTestSupport.startProgram();
    }

    @AfterEach
    void resetServer() {
        // Drops any override set through API.reply. The program sends V1.0.3 as its own version
        // (ServiceRulesTest checks this), so setting the same value here makes "no update" the
        // default.
        API.resetReplies();
        API.latestVersion = "V1.0.3";
    }

    private static Button loginBtn() {
        return fx(() -> (Button) stage().getScene().lookup("#loginBtn"));
    }

    /**
     * Opens the more-menu, then searches every open window for a ContextMenu that holds an item
     * with exactly this text. orElseThrow fails the test if the menu did not open or has no such
     * item. Callers then wait for whatever window the item opens.
     */
    private static void fireMenu(String item) {
        fx(() -> ((Button) stage().getScene().lookup("#moreMenuBtn")).fire());
        MenuItem menuItem = fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu).map(w -> (ContextMenu) w)
                .flatMap(m -> m.getItems().stream()).filter(i -> item.equals(i.getText())).findFirst().orElseThrow());
        fxLater(menuItem::fire);
    }

    /**
     * Waits until the dialog is really hidden, so the next step cannot find it still open.
     */
    private static void dismiss(Window dialog) {
        closeWindow(dialog);
        waitUntil(() -> !dialog.isShowing());
    }

    @Test
    void loginWithSignedNonceShowsAccountThenPopupLogsOut() throws Exception {
        // Clearing first makes get(0) below the nonce produced by this click and not one left over
        // from an earlier test.
        API.polledNonces().clear();
        int mark = outputMark();
        fx(() -> loginBtn().fire());
        waitUntil(() -> !API.polledNonces().isEmpty());
        String nonce = API.polledNonces().get(0);
        assertTrue(outputSince(mark).contains("openUrl -> " + API.url() + "/login?client_type=desktop&client_nonce=" + nonce));
        // The nonce has three dot-separated parts. The third is the lowercase hex HMAC-SHA256 of
        // "part0.part1", keyed with the UTF-8 bytes of the soft number, and the test recomputes it
        // to compare.
        String[] parts = nonce.split("\\.");
        assertEquals(3, parts.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_SOFT_NUMBER".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals(java.util.HexFormat.of().formatHex(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8))), parts[2]);

        // Completes the web sign-in for this nonce. The next poll then yields a token, and the
        // button gains a graphic and the account name.
        API.finishLogin(nonce, "小明同学");
        waitUntil(() -> loginBtn().getGraphic() != null && texts(loginBtn()).contains("小明同学"));

        // While signed in, the same button opens a popup showing the account. Its logout button
        // restores the plain "登录" text and removes the graphic.
        fx(() -> loginBtn().fire());
        Window popup = awaitWindowWithText("退出当前账号");
        assertTrue(fx(() -> texts(popup.getScene().getRoot())).contains("小明同学"));
        fx(() -> labeled(popup.getScene().getRoot(), Button.class, "退出当前账号").fire());
        assertEquals("登录", fx(() -> loginBtn().getText()));
        assertEquals(null, fx(() -> loginBtn().getGraphic()));
    }

    @Test
    void refusedLoginShowsLoginFailedWithTheMessage() {
        // Makes the server refuse the poll. The program must show the server's message in an alert
        // titled "登录失败" and leave the button signed out.
        API.reply("poll_login_token", f -> ProgramTestSupport.ApiServer.refused("登录请求已被拒绝"));
        fx(() -> loginBtn().fire());
        Window alert = awaitWindowWithText("登录请求已被拒绝");
        assertEquals("登录失败", ((javafx.stage.Stage) alert).getTitle());
        dismiss(alert);
        assertEquals("登录", fx(() -> loginBtn().getText()));
    }

    @Test
    void adBannerShowsTheServersAdAndOtherPositionsStayHidden() throws Exception {
        // The banner is the first child of adSlotContainer. The test waits for it to be both
        // visible and managed, because a slot with an ad takes part in layout. Its image must come
        // from the server's ad URL.
        AdSlotView slot = fx(() -> (AdSlotView) ((javafx.scene.layout.Pane) stage().getScene().lookup("#adSlotContainer")).getChildren().get(0));
        waitUntil(() -> slot.isVisible() && slot.isManaged());
        ImageView image = fx(() -> find(slot, ImageView.class, v -> true).get(0));
        assertEquals(API.url() + "/ad.png", fx(() -> image.getImage().getUrl()));

        AdService adService = WorkbookGeneratorApplication.getSpringContext().getBean(AdService.class);
        // This is a second slot for a position the server answers with no ad. Once the request has
        // arrived, the 300 ms sleep gives the empty reply time to be applied, since no visible
        // change can be awaited. The slot must then be hidden and unmanaged, so it takes no space.
        AdSlotView other = fx(AdSlotView::new);
        fx(() -> other.loadAdAsync(adService, "YOUR_SOFT_NUMBER", "adv_position_02"));
        waitUntil(() -> "adv_position_02".equals(API.lastForm("get_one_adv").get("adv_position")));
        Thread.sleep(300);
        assertTrue(fx(() -> !other.isVisible() && !other.isManaged()));
    }

    @Test
    void updateCheckShowsNewVersionLatestOrFailure() {
        // The three cases run in order. A newer version gives a dialog with the changelog whose
        // update button hands the download URL to startUpdate. An equal version gives the "already
        // latest" message. A null reply from the override gives the connection-failure dialog.
        API.latestVersion = "V1.1.0";
        fireMenu("检查更新");
        Window found = awaitWindowWithText("发现新版本 V1.1.0");
        assertTrue(fx(() -> texts(found.getScene().getRoot())).contains("修复若干问题"));
        int mark = outputMark();
        fx(() -> labeled(found.getScene().getRoot(), Button.class, "立即更新").fire());
        assertTrue(outputSince(mark).contains("startUpdate -> " + API.url() + "/download"));

        API.latestVersion = "V1.0.3";
        fireMenu("检查更新");
        dismiss(awaitWindowWithText("当前已是最新版本！"));

        API.reply("check_update", f -> null);
        fireMenu("检查更新");
        Window failed = awaitWindowWithText("无法连接到更新服务器");
        assertTrue(fx(() -> texts(failed.getScene().getRoot())).contains("检查失败"));
        dismiss(failed);
    }

    @Test
    void aboutAndOfficialSiteOpenTheOfficialAddress() {
        int mark = outputMark();
        fireMenu("关于我们");
        // The menu item is fired through fxLater, so the output is awaited. The link click is
        // asserted at once instead.
        waitUntil(() -> outputSince(mark).contains("openUrl -> https://www.workbook-maker.example/"));
        int mark2 = outputMark();
        click(fx(() -> stage().getScene().lookup("#officialWebsiteLink")));
        assertTrue(outputSince(mark2).contains("openUrl -> https://www.workbook-maker.example/"));
    }

    @Test
    void feedbackOpensTheServersAddressOrShowsTheError() {
        int mark = outputMark();
        Label link = fx(() -> (Label) stage().getScene().lookup("#onlineServiceLink"));
        click(link);
        // The feedback address comes from the server and carries the soft number. When that reply
        // is nulled, an error dialog appears instead.
        waitUntil(() -> outputSince(mark).contains("openUrl -> " + API.url() + "/feedback?soft_number=YOUR_SOFT_NUMBER"));

        API.reply("get_feedback_url", f -> null);
        click(link);
        Window error = awaitWindowWithText("无法获取问题反馈页面");
        assertTrue(fx(() -> texts(error.getScene().getRoot())).containsAll(List.of("错误")));
        dismiss(error);
    }
}
