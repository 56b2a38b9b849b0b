/*
 * Sends CURRENT_VERSION to the check_update action, copies the reply's fields into an UpdateInfo,
 * and marks an update only when compareVersions finds the server's version newer; startUpdate then
 * passes the download address to AuthCodeService.openInBrowser. Errors from post propagate out of
 * checkForUpdate.
 */
package com.example.workbookgenerator.service;

import com.example.workbookgenerator.authcode.AuthCodeService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Asks the maker's web API for the latest version and opens its download address.
 */
@Service
public class UpdateService {

    /** The version MainView's status bar shows. */
    static final String CURRENT_VERSION = "V1.0.3";

    /**
     * Fields stay null when the reply lacks them.
     */
    public static class UpdateInfo {
        public boolean hasUpdate;
        public String latestVersion;
        public String changelog;
        public String downloadUrl;
    }

    @Value("${workbook.api.base-url:" + SoftDesktopApi.DEFAULT_BASE_URL + "}")
    private String apiBaseUrl;

    public UpdateInfo checkForUpdate() {
        Object data = SoftDesktopApi.post(apiBaseUrl, "check_update", Map.of("version", CURRENT_VERSION));
        UpdateInfo info = new UpdateInfo();
        info.latestVersion = SoftDesktopApi.text(data, "latest_version");
        info.changelog = SoftDesktopApi.text(data, "changelog");
        info.downloadUrl = SoftDesktopApi.text(data, "download_url");
        // A missing latest_version, or one equal to or older than the current, leaves hasUpdate
        // false.
        info.hasUpdate = info.latestVersion != null && compareVersions(info.latestVersion, CURRENT_VERSION) > 0;
        return info;
    }

    public void startUpdate(UpdateInfo info) {
        System.out.println("[UpdateService] startUpdate -> " + info.downloadUrl);
        AuthCodeService.openInBrowser(info.downloadUrl);
    }

    /**
     * Compares dotted versions part by part as numbers; a leading "V" and missing parts are
     * ignored, so "V1.0.10" is newer than "1.0.9" and "1.0" equals "V1.0.0".
     */
    static int compareVersions(String a, String b) {
        // "V1.0.10" becomes the parts 1, 0, 10 and "1.0.9" becomes 1, 0, 9; the third pair, 10
        // against 9, returns positive. A part that is not a number, such as "0-beta", makes
        // parseInt throw NumberFormatException.
        String[] x = a.replaceAll("^[vV]", "").trim().split("\\.");
        String[] y = b.replaceAll("^[vV]", "").trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
