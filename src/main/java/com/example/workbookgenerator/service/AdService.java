/*
 * Wraps one call to the get_one_adv action: post sends the software number and ad position, and
 * text reads adv_url and target_url from the reply's data into an AdvItem.
 */
package com.example.workbookgenerator.service;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Fetches the ad shown in an ad slot from the maker's web API.
 */
@Service
public class AdService {

    public record AdvItem(String advUrl, String targetUrl) {
    }

    @Value("${workbook.api.base-url:" + SoftDesktopApi.DEFAULT_BASE_URL + "}")
    private String apiBaseUrl;

    /**
     * Null when the server has no ad for the position.
     */
    public AdvItem getOneAdv(String softNumber, String advPosition) {
        Object data = SoftDesktopApi.post(apiBaseUrl, "get_one_adv", Map.of("soft_number", softNumber, "adv_position", advPosition));
        String advUrl = SoftDesktopApi.text(data, "adv_url");
        // A missing or blank adv_url means no ad, even if target_url is set; a refused request
        // throws from post instead of returning null.
        return advUrl == null ? null : new AdvItem(advUrl, SoftDesktopApi.text(data, "target_url"));
    }
}
