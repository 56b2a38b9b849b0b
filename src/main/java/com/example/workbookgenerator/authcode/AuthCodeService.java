/*
 * Builds a device id from local machine properties and talks to the authorization server through
 * form-encoded POSTs. One call asks whether a code is needed and returns the page where one can be
 * obtained; another checks a code. Both require the reply's code to be 1 and otherwise throw
 * IllegalStateException, whose message the dialog shows to the user. Same-day authorization is
 * delegated to AuthCodeStateStore, keyed by the fixed software number and the device id.
 */
package com.example.workbookgenerator.authcode;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class AuthCodeService {

    /**
     * Read once when the class loads, so the workbook.auth.base-url system property must be set
     * before any method here is first called.
     */
    private static final String API_BASE_URL = System.getProperty("workbook.auth.base-url", "https://api.auth-platform.example");
    private static final String SOFT_NUMBER = "YOUR_SOFT_NUMBER";

    /**
     * One shared client for all requests. RestTemplate reports HTTP errors and connection failures
     * by throwing, and those exceptions reach the caller unchanged.
     */
    private static final RestTemplate restTemplate = new RestTemplate();

    private AuthCodeService() {
    }

    public static boolean isAuthorizedToday(String deviceId) {
        return AuthCodeStateStore.isAuthorizedToday(SOFT_NUMBER, deviceId);
    }

    public static void markAuthorizedToday(String deviceId) {
        AuthCodeStateStore.markAuthorizedToday(SOFT_NUMBER, deviceId);
    }

    /** 设备 ID 为本机指纹的 SHA-256 十六进制摘要 */
    public static String getDeviceId() {
        // The result is 64 lowercase hex characters, and it stays the same only while every
        // fingerprint part does.
        String raw = buildDeviceFingerprint();
        return sha256Hex(raw);
    }

    /**
     * Parts are joined as key=value with '|' between them. On a non-Windows machine without
     * COMPUTERNAME or PROCESSOR_IDENTIFIER set, the result is just osName and osArch, for example
     * 'osName=Linux|osArch=amd64'.
     */
    private static String buildDeviceFingerprint() {
        StringBuilder raw = new StringBuilder();
        appendFingerprintPart(raw, "machineGuid", readWindowsMachineGuid());
        appendFingerprintPart(raw, "computerName", System.getenv("COMPUTERNAME"));
        appendFingerprintPart(raw, "processor", System.getenv("PROCESSOR_IDENTIFIER"));
        appendFingerprintPart(raw, "osName", System.getProperty("os.name", ""));
        appendFingerprintPart(raw, "osArch", System.getProperty("os.arch", ""));
        return raw.toString();
    }

    private static void appendFingerprintPart(StringBuilder raw, String key, String value) {
        // Null or blank values add nothing, not even a separator.
        if (value == null || value.isBlank()) {
            return;
        }
        if (!raw.isEmpty()) {
            raw.append('|');
        }
        raw.append(key).append('=').append(value.trim());
    }

    private static String readWindowsMachineGuid() {
        // Only Windows has this registry value. Everywhere else, and on any failure below, this
        // part is empty and the fingerprint skips it.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) {
            return "";
        }
        try {
            Process process = new ProcessBuilder(
                    "reg",
                    "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                    "/v",
                    "MachineGuid"
            )
                    .redirectErrorStream(true)
                    .start();

            // stderr is merged into stdout above, so reading this one stream to its end drains
            // everything the process writes before waiting on it.
            StringBuilder out = new StringBuilder();
            try (var reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(),
                    Charset.defaultCharset()
            ))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }

            // After 1.5 seconds a still-running process is killed and no id part is used.
            if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return "";
            }

            // 输出行形如 "MachineGuid    REG_SZ    <guid>"
            for (String line : out.toString().split("\\R")) {
                String trimmed = line.trim();
                if (!trimmed.toLowerCase().startsWith("machineguid")) {
                    continue;
                }
                // Splits on runs of whitespace and takes the last token as the value; a line with
                // fewer than three tokens is skipped.
                String[] parts = trimmed.split("\\s+");
                if (parts.length >= 3) {
                    return parts[parts.length - 1];
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String checkNeedAuthCodeUrl(String deviceId) {
        // A null return means no code is needed. Otherwise the reply must carry a non-blank
        // auth_code_url, which gets the device id and software number appended.
        String url = API_BASE_URL + "/soft_desktop/check_get_auth_code";
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("device_id", deviceId);
        body.add("soft_number", SOFT_NUMBER);

        @SuppressWarnings("unchecked")
        Map<String, Object> result = restTemplate.postForObject(url, new HttpEntity<>(body, formHeaders()), Map.class);
        if (result == null) {
            throw new IllegalStateException("检查是否需要授权码失败：空响应");
        }
        Object code = result.get("code");
        // String.valueOf accepts both the number 1 and the string "1"; the server's msg is put
        // into the exception text.
        if (code == null || !"1".equals(String.valueOf(code))) {
            throw new IllegalStateException("检查是否需要授权码失败：" + result.get("msg"));
        }
        Object dataObj = result.get("data");
        if (!(dataObj instanceof Map<?, ?> data)) {
            throw new IllegalStateException("检查是否需要授权码失败：响应数据为空");
        }
        Object need = data.get("is_need_auth_code");
        if (!isEnabledFlag(need)) {
            return null;
        }
        Object base = data.get("auth_code_url");
        if (base == null || String.valueOf(base).isBlank()) {
            throw new IllegalStateException("检查是否需要授权码失败：缺少授权码获取地址");
        }
        return appendAuthQueryParams(String.valueOf(base), deviceId);
    }

    public static boolean verifyAuthCode(String deviceId, String authCode) {
        String url = API_BASE_URL + "/soft_desktop/check_auth_code_valid";
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("device_id", deviceId);
        body.add("soft_number", SOFT_NUMBER);
        body.add("auth_code", authCode);

        @SuppressWarnings("unchecked")
        Map<String, Object> result = restTemplate.postForObject(url, new HttpEntity<>(body, formHeaders()), Map.class);
        if (result == null) {
            throw new IllegalStateException("验证授权码失败：空响应");
        }
        Object code = result.get("code");
        if (code == null || !"1".equals(String.valueOf(code))) {
            throw new IllegalStateException("验证授权码失败：" + result.get("msg"));
        }
        Object dataObj = result.get("data");
        // A successful reply without a data map counts as an invalid code rather than an error.
        if (!(dataObj instanceof Map<?, ?> data)) {
            return false;
        }
        Object status = data.get("auth_code_status");
        return isEnabledFlag(status);
    }

    /**
     * Numbers are truncated to int first, so 1 and 1.9 are true while 0 and 2 are false. Strings
     * are trimmed and accept "1", "true" or "yes" in any case.
     */
    private static boolean isEnabledFlag(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Number number) {
            return number.intValue() == 1;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    private static String appendAuthQueryParams(String baseUrl, String deviceId) {
        // A base of '…/get?a=1' becomes '…/get?a=1&device_id=<id>&software_code=<number>'; without
        // a '?' the first parameter starts with '?'. Both values are URL-encoded as UTF-8.
        String separator = baseUrl.contains("?") ? "&" : "?";
        return baseUrl
                + separator
                + "device_id=" + URLEncoder.encode(deviceId, StandardCharsets.UTF_8)
                + "&software_code=" + URLEncoder.encode(SOFT_NUMBER, StandardCharsets.UTF_8);
    }

    /**
     * Tries the AWT desktop browser first and falls back to the platform's open command. A
     * malformed URL or any launch failure returns false.
     */
    public static boolean openInBrowser(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(url);
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(uri);
                    return true;
                }
            }
            String os = System.getProperty("os.name", "").toLowerCase();
            Process p;
            if (os.contains("win")) {
                p = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
            } else if (os.contains("mac")) {
                p = new ProcessBuilder("open", uri.toString()).start();
            } else {
                p = new ProcessBuilder("xdg-open", uri.toString()).start();
            }
            // Checked right after start: a process still running counts as success. exitValue is
            // read only once the process has ended, so it can't throw.
            return p.isAlive() || p.exitValue() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static HttpHeaders formHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return headers;
    }

    private static String sha256Hex(String raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : out) {
                // With a byte argument, %02x treats negative values as unsigned, so every byte
                // gives exactly two hex digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("生成 device_id 失败：" + e.getMessage(), e);
        }
    }
}
