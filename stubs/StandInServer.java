/*
 * Stand-in server, for development and trial runs only. It stands in for two servers that can't
 * be had here: the maker's web API (web sign-in page, login token polling and check, the title-bar
 * ad, update check, feedback address) and the licence platform (which here always refuses a code).
 * It runs on the JDK alone:
 *
 *     java stubs/StandInServer.java <port> [latest version] [changelog]
 *
 * The latest version defaults to V1.0.3, the program's own, so "no update" is the default; pass a
 * newer one to try the update dialog.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Serves a loopback HTTP server in which a single handler routes every request by path, after
 * merging query parameters and, for POST, form-encoded body fields into one map, with body fields
 * overriding query fields of the same name. A POST to /login with a nonce and an account name
 * stores a random UUID token under the nonce and the account under the token; the poll endpoint
 * later looks up the token by nonce and the check endpoint looks up the account by token. Both
 * maps are concurrent and are never cleared while the process runs. JSON replies are built by
 * string concatenation inside a code/msg/data envelope, and the banner image is redrawn as a PNG
 * on each request.
 */
public class StandInServer {

    /** Token issued by the login page, by client nonce; account name by token. */
    private static final Map<String, String> tokensByNonce = new ConcurrentHashMap<>();
    private static final Map<String, String> accountsByToken = new ConcurrentHashMap<>();

    private static String latestVersion = "V1.0.3";
    private static String changelog = "1. 修复已知问题";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        if (args.length > 1) latestVersion = args[1];
        if (args.length > 2) changelog = args[2];

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + " (latest version " + latestVersion + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            switch (path) {
                case "/login" -> login(ex, q);
                case "/soft_desktop/poll_login_token" -> {
                    String token = tokensByNonce.get(q.getOrDefault("client_nonce", ""));
                    json(ex, token == null ? ok("{}") : ok("{\"token\":\"" + token + "\"}"));
                }
                case "/soft_desktop/check_login" -> {
                    String account = accountsByToken.get(q.getOrDefault("token", ""));
                    json(ex, account == null ? fail("登录已失效") : ok("{\"account_name\":\"" + escape(account) + "\"}"));
                }
                case "/soft_desktop/get_one_adv" -> json(ex, "adv_position_01".equals(q.get("adv_position"))
                        ? ok("{\"adv_url\":\"" + base + "/ad.png\",\"target_url\":\"" + base + "/page/ad\"}")
                        : ok("null"));
                case "/soft_desktop/check_update" -> json(ex, ok("{\"latest_version\":\"" + escape(latestVersion)
                        + "\",\"changelog\":\"" + escape(changelog) + "\",\"download_url\":\"" + base + "/page/download\"}"));
                // Compact on purpose: the program looks for "code":1 and "url":" literally.
                case "/soft_desktop/get_feedback_url" -> json(ex, "{\"code\":1,\"msg\":\"成功\",\"url\":\"" + base.replace("/", "\\/") + "\\/page\\/feedback?soft_number=\"}");
                case "/soft_desktop/check_get_auth_code" -> json(ex, ok("{\"is_need_auth_code\":1,\"auth_code_url\":\"" + base + "/page/auth-code\"}"));
                // The licence stand-in never accepts a code.
                case "/soft_desktop/check_auth_code_valid" -> json(ex, ok("{\"auth_code_status\":0}"));
                case "/ad.png" -> send(ex, 200, "image/png", adImage());
                default -> {
                    if (path.startsWith("/page/")) {
                        html(ex, 200, "<h2>Stand-in page: " + escape(path.substring(6)) + "</h2><p>" + escape(q.toString()) + "</p>");
                    } else {
                        html(ex, 404, "not found");
                    }
                }
            }
        }
    }

    /** GET shows the sign-in form; POST with an account name issues a token for the nonce. */
    private static void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String nonce = q.getOrDefault("client_nonce", "");
        String account = q.getOrDefault("account", "").trim();
        if ("POST".equals(ex.getRequestMethod()) && !nonce.isEmpty() && !account.isEmpty()) {
            String token = UUID.randomUUID().toString();
            accountsByToken.put(token, account);
            tokensByNonce.put(nonce, token);
            html(ex, 200, "<h2>登录成功</h2><p>" + escape(account) + "，请回到程序。</p>");
            return;
        }
        html(ex, 200, "<h2>登录（stand-in）</h2><form method=\"post\" action=\"/login\">"
                + "<input type=\"hidden\" name=\"client_nonce\" value=\"" + escape(nonce) + "\">"
                + "<label>账号 <input name=\"account\"></label> <button type=\"submit\">登录</button></form>");
    }

    private static String ok(String data) {
        return "{\"code\":1,\"msg\":\"成功\",\"data\":" + data + "}";
    }

    private static String fail(String msg) {
        return "{\"code\":0,\"msg\":\"" + escape(msg) + "\",\"data\":null}";
    }

    private static byte[] adImage() throws IOException {
        BufferedImage img = new BufferedImage(300, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xFDE68A));
        g.fillRect(0, 0, 300, 50);
        g.setColor(new Color(0x92400E));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString("AD  stand-in banner", 20, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html;charset=UTF-8", ("<!doctype html><meta charset=\"utf-8\">" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
