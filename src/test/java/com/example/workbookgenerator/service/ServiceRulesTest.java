/*
 * Calls the service classes directly, pointing each at the test server or at a closed port by
 * rewriting its apiBaseUrl field. The tests check how each service parses replies, how it turns a
 * refusal into an IllegalStateException carrying the server's message, and how it behaves when the
 * server cannot be reached. The auth tests also cover nonce signing, polling limits and the token
 * file kept under the user's home directory. Reply overrides live in API and are shared with the
 * other tests, so reset restores them after each test.
 */
package com.example.workbookgenerator.service;

import static com.example.workbookgenerator.ProgramTestSupport.API;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.ProgramTestSupport.ApiServer;
import com.example.workbookgenerator.authcode.AuthCodeService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** The web API clients' rules and error paths, against the test's own server. */
class ServiceRulesTest {

    /**
     * Port 1 on loopback, where no server is expected to listen, so every connection fails.
     */
    private static final String DOWN = "http://127.0.0.1:1";

    @BeforeAll
    static void pointAtTestServer() throws Exception {
        // The static AuthCodeService calls are never redirected by at(), yet they reach API.url().
        // They therefore depend on what startProgram sets up.
        com.example.workbookgenerator.ProgramTestSupport.startProgram();
    }

    @AfterEach
    void reset() {
        API.resetReplies();
        API.latestVersion = "V1.0.3";
    }

    /**
     * Sets the private field by reflection, bypassing whatever normally injects it. It returns the
     * same instance so the call can be chained.
     */
    private static <T> T at(T service, String baseUrl) {
        ReflectionTestUtils.setField(service, "apiBaseUrl", baseUrl);
        return service;
    }

    @Test
    void versionComparisonIsNumericPerPart() {
        assertTrue(UpdateService.compareVersions("V1.0.10", "1.0.9") > 0);
        assertTrue(UpdateService.compareVersions("1.0.3", "V1.0.4") < 0);
        assertEquals(0, UpdateService.compareVersions("v1.0", "V1.0.0"));
        assertTrue(UpdateService.compareVersions("2", "V1.9.9") > 0);
    }

    @Test
    void updateInfoSaysNewerOnlyForANewerVersion() {
        // hasUpdate is set only when the server's version is strictly greater than the V1.0.3 the
        // service sends. So V1.0.4 gives true, while V1.0.3 and V1.0.2 both give false.
        UpdateService updates = at(new UpdateService(), API.url());
        API.latestVersion = "V1.0.4";
        UpdateService.UpdateInfo info = updates.checkForUpdate();
        assertTrue(info.hasUpdate);
        assertEquals("修复若干问题", info.changelog);
        assertEquals(API.url() + "/download", info.downloadUrl);
        assertEquals("V1.0.3", API.lastForm("check_update").get("version"));
        API.latestVersion = "V1.0.3";
        assertFalse(updates.checkForUpdate().hasUpdate);
        API.latestVersion = "V1.0.2";
        assertFalse(updates.checkForUpdate().hasUpdate);
    }

    @Test
    void aRefusalCarriesTheServersMessageAndADownServerThrows() {
        // A refusal surfaces the server's msg verbatim as an IllegalStateException. An unreachable
        // server only has to throw some RuntimeException.
        API.reply("check_update", f -> ApiServer.refused("软件编号无效"));
        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> at(new UpdateService(), API.url()).checkForUpdate());
        assertEquals("软件编号无效", ex.getMessage());
        API.reply("get_one_adv", f -> ApiServer.refused("广告位不存在"));
        assertEquals("广告位不存在", assertThrows(IllegalStateException.class,
                () -> at(new AdService(), API.url()).getOneAdv("YOUR_SOFT_NUMBER", "adv_position_01")).getMessage());
        assertThrows(RuntimeException.class, () -> at(new UpdateService(), DOWN).checkForUpdate());
        assertThrows(RuntimeException.class, () -> at(new AdService(), DOWN).getOneAdv("YOUR_SOFT_NUMBER", "adv_position_01"));
    }

    @Test
    void adServiceGivesTheAdOrNull() {
        AdService ads = at(new AdService(), API.url());
        // The soft number is sent exactly as passed. A position without an ad gives null and not
        // an exception.
        AdService.AdvItem ad = ads.getOneAdv("S-42", "adv_position_01");
        assertEquals("S-42", API.lastForm("get_one_adv").get("soft_number"));
        assertEquals(API.url() + "/ad.png", ad.advUrl());
        assertEquals(API.url() + "/ad-target", ad.targetUrl());
        assertNull(ads.getOneAdv("YOUR_SOFT_NUMBER", "adv_position_09"));
    }

    @Test
    void tokenIsKeptAcrossInstancesUntilCleared() throws Exception {
        AuthService auth = at(new AuthService(), API.url());
        String nonce = auth.generateSignedClientNonce();
        String issued = API.finishLogin(nonce, "alice");
        assertEquals(issued, auth.pollToken(nonce, 3, 10));
        assertTrue(auth.checkLogin(issued));
        assertEquals("alice", auth.getDisplayAccountName());
        Path file = Path.of(System.getProperty("user.home"), ".acme_apps", "auth_token_YOUR_SOFT_NUMBER.json");
        // The token stays in memory until persistTokenToLocal writes the JSON file named after the
        // soft number. This check assumes no such file is left over from an earlier run.
        assertFalse(Files.exists(file), "only persistTokenToLocal writes the token");
        auth.persistTokenToLocal();

        AuthService afterRestart = at(new AuthService(), API.url());
        afterRestart.loadTokenFromLocal();
        assertTrue(afterRestart.hasToken());
        assertTrue(afterRestart.checkLogin(afterRestart.getToken()));

        // clearToken removes both the in-memory token and the file, so a fresh instance then loads
        // nothing.
        afterRestart.clearToken();
        assertFalse(afterRestart.hasToken());
        assertFalse(Files.exists(file));
        AuthService third = at(new AuthService(), API.url());
        third.loadTokenFromLocal();
        assertFalse(third.hasToken());
    }

    @Test
    void loginChecksAndPollingFailures() throws Exception {
        AuthService auth = at(new AuthService(), API.url());
        // An unknown token and an unreachable server both give false rather than an exception.
        // With no finishLogin, polling gives up after its attempts with the timeout message. A
        // refusal instead carries the server's message, and each generated nonce differs from the
        // last.
        assertFalse(auth.checkLogin("unknown-token"));
        assertFalse(at(new AuthService(), DOWN).checkLogin("any"));
        assertEquals("登录超时，请重试", assertThrows(IllegalStateException.class, () -> auth.pollToken(auth.generateSignedClientNonce(), 2, 10)).getMessage());
        API.reply("poll_login_token", f -> ApiServer.refused("登录已取消"));
        assertEquals("登录已取消", assertThrows(IllegalStateException.class, () -> auth.pollToken("n", 5, 10)).getMessage());
        org.junit.jupiter.api.Assertions.assertNotEquals(auth.generateSignedClientNonce(), auth.generateSignedClientNonce());
    }

    @Test
    void licencePlatformNeedsACodeAndRefusesAny() {
        // The sign-in URL is built from the device id and soft number. The test server rejects
        // every code, so neither verification nor today's authorisation succeeds. A refusal's
        // message gets the "检查是否需要授权码失败：" prefix.
        String device = AuthCodeService.getDeviceId();
        String url = AuthCodeService.checkNeedAuthCodeUrl(device);
        assertEquals(API.url() + "/auth-code?device_id=" + device + "&software_code=YOUR_SOFT_NUMBER", url);
        assertFalse(AuthCodeService.verifyAuthCode(device, "ANY"));
        assertFalse(AuthCodeService.isAuthorizedToday(device));
        API.reply("check_get_auth_code", f -> ApiServer.refused("设备已被禁用"));
        assertEquals("检查是否需要授权码失败：设备已被禁用", assertThrows(IllegalStateException.class, () -> AuthCodeService.checkNeedAuthCodeUrl(device)).getMessage());
    }
}
