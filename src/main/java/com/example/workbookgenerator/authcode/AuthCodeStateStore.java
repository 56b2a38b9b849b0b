/*
 * Keeps a per-day authorization flag on disk, one small JSON file per software number and device
 * ID pair, under a folder in the user's home directory. isAuthorizedToday reads the stored
 * last-success date and compares it with today's local date, and markAuthorizedToday overwrites it
 * with today. Read and write errors are swallowed, so a broken or missing file simply means "not
 * authorized today".
 */
package com.example.workbookgenerator.authcode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

/**
 * 本地授权状态存储：
 * 1）与软件序列号、设备ID绑定；
 * 2）同一天只验证一次，跨天需重新验证。
 */
final class AuthCodeStateStore {

    private AuthCodeStateStore() {
    }

    /**
     * True only when a date could be read and it equals LocalDate.now(); a missing, empty or
     * unparsable file yields null and therefore false.
     */
    static boolean isAuthorizedToday(String softNumber, String deviceId) {
        LocalDate lastSuccess = loadLastSuccessDate(stateFile(softNumber, deviceId));
        return lastSuccess != null && LocalDate.now().equals(lastSuccess);
    }

    static void markAuthorizedToday(String softNumber, String deviceId) {
        saveLastSuccessDate(stateFile(softNumber, deviceId), LocalDate.now());
    }

    /**
     * Falls back to "." when user.home is unset; the two sanitized IDs joined by "_" give each
     * pair its own file.
     */
    private static Path stateFile(String softNumber, String deviceId) {
        String userHome = System.getProperty("user.home", ".");
        String scope = sanitize(softNumber) + "_" + sanitize(deviceId);
        return Paths.get(userHome, ".acme_apps", "auth_code_state_" + scope + ".json");
    }

    /**
     * Null or blank input becomes "unknown", and every character outside letters, digits, '.', '_'
     * and '-' becomes '_', e.g. "A B/1" gives "A_B_1", so different raw IDs can share one file.
     */
    private static String sanitize(String raw) {
        String s = raw == null ? "unknown" : raw.trim();
        s = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() ? "unknown" : s;
    }

    /**
     * Scans the text by hand rather than parsing JSON: it finds the key, the next colon, then the
     * first quoted string after it, and parses that as an ISO date.
     */
    private static LocalDate loadLastSuccessDate(Path file) {
        if (!Files.exists(file)) {
            return null;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (json.isEmpty()) {
                return null;
            }
            String key = "\"last_success_date\"";
            int keyIdx = json.indexOf(key);
            if (keyIdx < 0) {
                return null;
            }
            int colonIdx = json.indexOf(':', keyIdx + key.length());
            if (colonIdx < 0) {
                return null;
            }
            int q1 = json.indexOf('"', colonIdx);
            if (q1 < 0) {
                return null;
            }
            int q2 = json.indexOf('"', q1 + 1);
            if (q2 < 0) {
                return null;
            }
            String dateText = json.substring(q1 + 1, q2);
            return LocalDate.parse(dateText);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Write failures are ignored, so the next isAuthorizedToday call will still return false.
     */
    private static void saveLastSuccessDate(Path file, LocalDate date) {
        try {
            Files.createDirectories(file.getParent());
            String json = "{\"last_success_date\":\"" + date + "\"}";
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
