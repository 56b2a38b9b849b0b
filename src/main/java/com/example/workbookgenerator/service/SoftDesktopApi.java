/*
 * Static helpers every service shares: post sends a form-encoded request and unwraps the reply
 * envelope, and text then pulls one non-blank string out of the returned data.
 */
package com.example.workbookgenerator.service;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Form POST to the maker's web API at {@code <base>/soft_desktop/<action>}, with the same reply
 * rules as AuthCodeService: a JSON object {code, msg, data}, code 1 for success.
 */
final class SoftDesktopApi {

    static final String SOFT_NUMBER = "YOUR_SOFT_NUMBER";
    static final String DEFAULT_BASE_URL = "https://api-web.workbook-maker.example";

    /**
     * A single RestTemplate serves every caller of this static class.
     */
    private static final RestTemplate restTemplate = new RestTemplate();

    private SoftDesktopApi() {
    }

    /**
     * Sends the fields, with this program's soft_number unless they name one. Returns the reply's
     * data, null when it has none. Throws with the server's message when the
     * reply is empty or its code is not 1.
     */
    static Object post(String baseUrl, String action, Map<String, String> fields) {
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.setAll(fields);
        // putIfAbsent keeps a soft_number the caller passed, as AdService does, and otherwise adds
        // this program's.
        body.putIfAbsent("soft_number", List.of(SOFT_NUMBER));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // postForObject reads the JSON reply into a Map; HTTP error statuses throw from
        // RestTemplate before any code check is reached.
        @SuppressWarnings("unchecked")
        Map<String, Object> result = restTemplate.postForObject(baseUrl + "/soft_desktop/" + action, new HttpEntity<>(body, headers), Map.class);
        if (result == null) {
            throw new IllegalStateException("服务器无响应");
        }
        // String.valueOf makes the number 1 and the string "1" both pass; 0, "0" or a missing code
        // throw.
        Object code = result.get("code");
        // code may arrive as a number or a string, as in AuthCodeService.
        if (code == null || !"1".equals(String.valueOf(code))) {
            // A reply without msg throws with the text "null".
            throw new IllegalStateException(String.valueOf(result.get("msg")));
        }
        return result.get("data");
    }

    static String text(Object data, String key) {
        // Data that is not a map, such as null or a list, gives null; a number value such as 3
        // comes back as "3", and a blank value as null, so callers test only for null.
        if (data instanceof Map<?, ?> map && map.get(key) != null) {
            String s = String.valueOf(map.get(key));
            return s.isBlank() ? null : s;
        }
        return null;
    }
}
