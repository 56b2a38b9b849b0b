/*
 * Holds this program's login token in memory and in a small JSON file under the user's home, and
 * reaches the web API only through SoftDesktopApi.post. The token field is the shared state:
 * pollToken and loadTokenFromLocal set it, persistTokenToLocal writes it out, hasToken reads it
 * and clearToken removes it together with the file. checkLogin takes the token as an argument and
 * sets only the account name.
 */
package com.example.workbookgenerator.service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sign-in through the maker's web login page: the desktop opens the page with a signed nonce and
 * polls the web API for the token issued to that nonce. The token is kept in the user's home, next
 * to the authorization state of AuthCodeStateStore.
 */
@Service
public class AuthService {

    @Value("${workbook.api.base-url:" + SoftDesktopApi.DEFAULT_BASE_URL + "}")
    private String apiBaseUrl;

    @Value("${workbook.login.url:https://www.workbook-maker.example/login}")
    private String webLoginUrl;

    private final SecureRandom random = new SecureRandom();
    /**
     * Null or blank counts as logged out in hasToken.
     */
    private String token;
    private String accountName;

    public void loadTokenFromLocal() {
        try {
            Path file = tokenFile();
            // A missing file, unparsable JSON or an absent token key all end as null; optString
            // with a null default returns null for the absent key.
            token = Files.exists(file) ? new JSONObject(Files.readString(file, StandardCharsets.UTF_8)).optString("token", null) : null;
        } catch (Exception ignored) {
            token = null;
        }
    }

    public void persistTokenToLocal() {
        try {
            Path file = tokenFile();
            // The folder is created first so the first save can succeed; any failure is ignored
            // and the token then lives only in memory.
            Files.createDirectories(file.getParent());
            // With a null token, org.json's put drops the key, so the file holds an empty object
            // that loads back as null.
            Files.writeString(file, new JSONObject().put("token", token).toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public boolean hasToken() {
        return token != null && !token.isBlank();
    }

    public String getToken() {
        return token;
    }

    public void clearToken() {
        token = null;
        accountName = null;
        try {
            Files.deleteIfExists(tokenFile());
        } catch (Exception ignored) {
        }
    }

    /**
     * True when the server knows the token; its account name is then kept for display. A refusal
     * or an unreachable server counts as not logged in.
     */
    public boolean checkLogin(String token) {
        try {
            Object data = SoftDesktopApi.post(apiBaseUrl, "check_login", Map.of("token", token));
            accountName = SoftDesktopApi.text(data, "account_name");
            // A success reply without a non-blank account_name still counts as not logged in.
            return accountName != null;
        } catch (Exception ex) {
            return false;
        }
    }

    public String getDisplayAccountName() {
        return accountName;
    }

    /**
     * A random nonce with its time, signed with HMAC-SHA256 under the software number:
     * {@code <nonce>.<epoch seconds>.<signature>}.
     */
    public String generateSignedClientNonce() throws Exception {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // Sixteen random bytes give 32 hex characters, then a dot and the current epoch seconds;
        // the signed result adds a dot and the 64 hex characters of the 32-byte SHA-256 MAC.
        String payload = HexFormat.of().formatHex(bytes) + "." + System.currentTimeMillis() / 1000;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SoftDesktopApi.SOFT_NUMBER.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return payload + "." + HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    public String getWebLoginUrl() {
        return webLoginUrl;
    }

    /**
     * Asks up to maxTries times, intervalMs apart, for the token issued to the nonce and keeps
     * it. Throws with the server's message on a refusal, and when no token came in time.
     */
    public String pollToken(String clientNonce, int maxTries, long intervalMs) throws InterruptedException {
        // With maxTries of zero or less the loop never runs and the timeout is thrown at once; a
        // refusal from post ends polling early with its own exception. The wait is about maxTries
        // times intervalMs plus request time.
        for (int i = 0; i < maxTries; i++) {
            String issued = SoftDesktopApi.text(SoftDesktopApi.post(apiBaseUrl, "poll_login_token", Map.of("client_nonce", clientNonce)), "token");
            if (issued != null) {
                // Kept in memory only; persistTokenToLocal must follow for the token to survive a
                // restart.
                token = issued;
                return issued;
            }
            Thread.sleep(intervalMs);
        }
        throw new IllegalStateException("登录超时，请重试");
    }

    private static Path tokenFile() {
        // Falls back to the working directory when user.home is unset; the software number in the
        // name gives each program its own file.
        return Paths.get(System.getProperty("user.home", "."), ".acme_apps", "auth_token_" + SoftDesktopApi.SOFT_NUMBER + ".json");
    }
}
