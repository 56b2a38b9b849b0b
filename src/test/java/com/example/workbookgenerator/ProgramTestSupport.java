/*
 * Starts the program once on a daemon thread, with user.home in a fresh temp directory and its API
 * URLs aimed at the in-process ApiServer. It also copies everything printed to stdout into OUTPUT,
 * so tests can look for log lines after a mark. fx and fxLater hand work to the FX thread, and
 * find and texts walk logical children so controls are found by their content and not their skins.
 * openSheet, change and waitUntil keep tests in step with redraws by comparing the identity of the
 * first page node. assertStopsAtLicenceCheck drives the licence dialog against ApiServer, whose
 * licence check refuses every code.
 */
package com.example.workbookgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.example.workbookgenerator.view.MainView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/**
 * Starts the program once per test JVM through WorkbookGeneratorLauncher.main, pointed at a small
 * web API server of the test's own, and gives the tests access to its windows and nodes.
 */
public final class ProgramTestSupport {

    /**
     * Created during class initialisation, so the server is listening and its port known before
     * startProgram puts its URL into the system properties.
     */
    public static final ApiServer API = new ApiServer();
    /**
     * A StringBuffer, because any thread of the program may print while a test thread reads it.
     */
    private static final StringBuffer OUTPUT = new StringBuffer();
    /**
     * Read and set only inside the synchronized startProgram, so concurrent callers start the
     * program once.
     */
    private static boolean started;

    private ProgramTestSupport() {
    }

    public static synchronized void startProgram() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // These properties are set before the launcher runs, so the program already sees the temp
        // home and the test server's URLs when it starts.
        System.setProperty("user.home", Files.createTempDirectory("workbook-home").toString());
        System.setProperty("workbook.api.base-url", API.url());
        System.setProperty("workbook.login.url", API.url() + "/login");
        System.setProperty("workbook.auth.base-url", API.url());
        PrintStream out = System.out;
        // Every byte goes to the original stdout and to OUTPUT. The single-byte write appends it
        // as a char; the array write decodes its bytes as UTF-8. Autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                OUTPUT.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                OUTPUT.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8));
        // A daemon thread, so the launcher never keeps the test JVM alive after the tests end.
        Thread main = new Thread(() -> WorkbookGeneratorLauncher.main(new String[0]), "program-main");
        main.setDaemon(true);
        main.start();
        // Returns once the primary stage is showing, or fails after waitUntil's 20 seconds.
        waitUntil(() -> WorkbookGeneratorApplication.getPrimaryStage() != null && WorkbookGeneratorApplication.getPrimaryStage().isShowing());
    }

    /** What the program printed since the given mark (see {@link #outputMark()}). */
    public static String outputSince(int mark) {
        // mark is an earlier outputMark() value, so this is everything appended to OUTPUT after
        // that mark.
        return OUTPUT.substring(mark);
    }

    public static int outputMark() {
        return OUTPUT.length();
    }

    public static Stage stage() {
        return WorkbookGeneratorApplication.getPrimaryStage();
    }

    public static MainView mainView() {
        return WorkbookGeneratorApplication.getSpringContext().getBean(MainView.class);
    }

    /**
     * On the FX thread, the work runs directly: queueing it with runLater and then waiting would
     * block the only thread that could run it. Elsewhere, the work is queued and awaited for up to
     * 60 seconds. Its exceptions, an interrupt or the timeout all come back as an AssertionError.
     */
    public static <T> T fx(Callable<T> work) {
        if (Platform.isFxApplicationThread()) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void fx(Runnable work) {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /** For actions that open a window and wait for it: runs them without waiting. */
    public static void fxLater(Runnable work) {
        // Returns without waiting, because waiting through fx would block the test until the
        // window closed, leaving the test no way to work the window.
        Platform.runLater(work);
    }

    /** Polls the condition on the FX thread until it holds, for 20 seconds at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // Checks the condition every 100 ms. Exceptions and fx timeouts from other threads count
        // as "not yet" through safeFx.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (Platform.isFxApplicationThread() ? condition.getAsBoolean() : safeFx(condition)) {
                return;
            }
            pause(100);
        }
        fail("condition not met in time");
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any failure, including fx's 60-second timeout, is read as false so that waitUntil keeps
     * polling.
     */
    private static boolean safeFx(BooleanSupplier condition) {
        try {
            return fx(condition::getAsBoolean);
        } catch (Throwable t) {
            return false;
        }
    }

    /** The main content area, where selection and config screens are shown. */
    public static AnchorPane mainContent() {
        // CSS lookup returns the first node with the main-content style class in the primary
        // stage's scene.
        return fx(() -> (AnchorPane) stage().getScene().lookup(".main-content"));
    }

    /** Opens a sheet the way a card click does, and returns its A4 pages. */
    public static List<VBox> openSheet(String workbookType, String templateName) {
        fx(() -> mainView().loadTemplateConfigView(workbookType, templateName));
        // A Chinese sheet renders once on opening and once more after its 60 ms preview debounce;
        // wait until the first page stays the same, so that change() sees only its own render.
        VBox page;
        // Samples the first page node 400 ms apart and stops once two samples are the same node,
        // i.e. the page went 400 ms without being rebuilt.
        do {
            page = pages().get(0);
            pause(400);
        } while (pages().get(0) != page);
        return pages();
    }

    public static List<VBox> pages() {
        return fx(() -> {
            // The A4 pages are the VBoxes styled a4-paper, listed in scene-graph order.
            return find(mainContent(), VBox.class, v -> v.getStyleClass().contains("a4-paper"));
        });
    }

    public static <T extends Node> List<T> controls(Class<T> type, Predicate<T> match) {
        return fx(() -> find(mainContent(), type, match));
    }

    /** The sheet's content box. */
    public static TextArea contentArea() {
        return controls(TextArea.class, t -> t.getStyleClass().contains("cn-textarea")).get(0);
    }

    /** Runs a change on a sheet and waits until its preview pages have been rebuilt. */
    public static void change(Runnable action) {
        // Compares node identity, so it relies on the action rebuilding the first page; an action
        // that leaves the page in place fails after 20 seconds.
        VBox before = pages().get(0);
        fx(action);
        waitUntil(() -> pages().get(0) != before);
    }

    public static int[] image(Node node) {
        return fx(() -> {
            // Snapshots the node and reads its pixels as ARGB ints row by row, w per row, so two
            // equal arrays mean equal-sized, identical images.
            WritableImage img = node.snapshot(null, null);
            int w = (int) img.getWidth();
            int h = (int) img.getHeight();
            int[] px = new int[w * h];
            img.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), IntBuffer.wrap(px), w);
            return px;
        });
    }

    /** Changes a setting and checks that the first page looks different afterwards. */
    public static void assertRedraws(String what, Runnable action) {
        int[] before = image(pages().get(0));
        change(action);
        assertFalse(Arrays.equals(before, image(pages().get(0))), what);
    }

    /** Every text of the labels and text nodes under the node, in scene-graph order. */
    public static List<String> texts(Node root) {
        List<String> out = new ArrayList<>();
        collect(root, n -> n instanceof Labeled || n instanceof Text, out);
        return out;
    }

    public static String allText(List<? extends Node> nodes) {
        StringBuilder sb = new StringBuilder();
        for (Node n : nodes) {
            // Each node's texts are joined by spaces, with a newline after each node, so callers
            // can split tokens on spaces and newlines.
            fx(() -> sb.append(String.join(" ", texts(n))).append('\n'));
        }
        return sb.toString();
    }

    private static void collect(Node n, Predicate<Node> match, List<String> out) {
        // A Labeled with null text adds nothing, though its graphic is still walked.
        if (n instanceof Labeled l && match.test(n) && l.getText() != null) {
            out.add(l.getText());
        } else if (n instanceof Text t && match.test(n)) {
            out.add(t.getText());
        }
        for (Node c : children(n)) {
            collect(c, match, out);
        }
    }

    /** The logical children: a control's content and graphic, not its skin's nodes. */
    private static List<Node> children(Node n) {
        List<Node> kids = new ArrayList<>();
        if (n instanceof javafx.scene.control.ScrollPane sp) {
            kids.add(sp.getContent());
        } else if (n instanceof javafx.scene.control.SplitPane sp) {
            kids.addAll(sp.getItems());
        } else if (n instanceof javafx.scene.control.TitledPane tp) {
            kids.add(tp.getGraphic());
            kids.add(tp.getContent());
        } else if (n instanceof Labeled l) {
            kids.add(l.getGraphic());
        } else if (n instanceof Parent p) {
            kids.addAll(p.getChildrenUnmodifiable());
        }
        kids.removeIf(java.util.Objects::isNull);
        return kids;
    }

    /** All nodes of a type under a root, in scene-graph order. */
    public static <T extends Node> List<T> find(Node root, Class<T> type, Predicate<T> match) {
        List<T> out = new ArrayList<>();
        findInto(root, type, match, out);
        return out;
    }

    private static <T extends Node> void findInto(Node n, Class<T> type, Predicate<T> match, List<T> out) {
        // The root itself is included when it matches, ahead of its descendants.
        if (type.isInstance(n) && match.test(type.cast(n))) {
            out.add(type.cast(n));
        }
        for (Node c : children(n)) {
            findInto(c, type, match, out);
        }
    }

    public static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        List<T> found = fx(() -> find(root, type, l -> text.equals(l.getText())));
        // Fails with a message naming the type and text when no match exists.
        assertFalse(found.isEmpty(), "no " + type.getSimpleName() + " with text " + text);
        return found.get(0);
    }

    public static void click(Node node) {
        click(node, 1);
    }

    public static void click(Node node, int count) {
        // The event is fired straight at the node, not picked through the scene, so it reaches the
        // node even if another node covers it.
        fx(() -> Event.fireEvent(node, mouse(MouseEvent.MOUSE_CLICKED, node, count)));
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, Node node, int count) {
        // Scene coordinates are taken at the centre of the node's bounds. localToScreen returns
        // null when the node is not in a showing window, and the screen position then falls back
        // to 0, 0.
        var b = node.localToScene(node.getBoundsInLocal());
        var s = node.localToScreen(node.getBoundsInLocal());
        double sx = s == null ? 0 : s.getCenterX();
        double sy = s == null ? 0 : s.getCenterY();
        return mouseAt(type, b.getCenterX(), b.getCenterY(), sx, sy, count);
    }

    public static MouseEvent mouseAt(javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY, double screenX, double screenY, int count) {
        // After the click count come shift, control, alt and meta (all up), primary button down,
        // middle and secondary up, synthesized, not a popup trigger, still since press, and no
        // pick result.
        return new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, true, null);
    }

    /** A showing window whose scene holds a node with the given text. */
    public static Optional<Window> windowWithText(String text) {
        // The primary stage is excluded, so only dialogs and other windows are searched by their
        // scene texts.
        return fx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w != stage() && w.getScene() != null)
                .filter(w -> texts(w.getScene().getRoot()).stream().anyMatch(t -> t != null && t.contains(text)))
                .findFirst());
    }

    public static Window awaitWindowWithText(String text) {
        // Looks the window up again after the wait, since the wait only proves that one existed.
        waitUntil(() -> windowWithText(text).isPresent());
        return windowWithText(text).orElseThrow();
    }

    public static void closeWindow(Window w) {
        fx(w::hide);
    }

    /**
     * Runs a print or export action and checks that it stops at the licence dialog: an empty code
     * is asked for, any code is refused, and closing the dialog ends the action before anything is
     * printed or written.
     */
    public static void assertStopsAtLicenceCheck(Runnable action) {
        // The output mark is taken before the action, so the later checks see only what this
        // action printed.
        int mark = outputMark();
        // Run with fxLater, since the action waits for the dialog it opens.
        fxLater(action);
        Window dialog = awaitWindowWithText("需通过助手授权码完成激活");
        assertEquals("星帆助手・软件授权验证", ((Stage) dialog).getTitle());
        Parent root = dialog.getScene().getRoot();
        Button confirm = labeled(root, Button.class, "验证并激活");
        // Confirming with an empty field must show the prompt for a code.
        fx(confirm::fire);
        assertTrue(fx(() -> texts(root)).contains("请输入授权码"));
        fx(() -> find(root, TextField.class, t -> true).get(0).setText("ANY-CODE-123"));
        fx(confirm::fire);
        assertTrue(fx(() -> texts(root)).contains("授权码无效"));
        // Proves the typed code reached the server as the auth_code form field of
        // check_auth_code_valid.
        assertEquals("ANY-CODE-123", API.lastForm("check_auth_code_valid").get("auth_code"));
        closeWindow(dialog);
        // The dialog prints this line once it closes without success; waiting for it makes sure
        // the action has moved past the dialog.
        waitUntil(() -> outputSince(mark).contains("[AuthCodeDialog] dialog closed ok=false"));
        // An empty round trip through the FX queue lets every task queued before it run, so the
        // following check also covers output from those tasks.
        fx(() -> null);
        assertFalse(outputSince(mark).contains("[ExportPrintService]"), "nothing printed or exported");
    }

    /** Print, then each export of the sheet's action bar (打印 and the 导出 menu) stop at the licence check. */
    public static void assertActionBarStopsAtLicenceCheck() {
        // The action bar is found by its id, and its buttons by their visible text.
        VBox bar = fx(() -> find(mainContent(), VBox.class, v -> "actionBarContainer".equals(v.getId())).get(0));
        Button print = labeled(bar, Button.class, "打印");
        assertStopsAtLicenceCheck(print::fire);
        Button export = labeled(bar, Button.class, "导出");
        for (String item : List.of("导出PNG", "导出PDF")) {
            // Firing 导出 shows its menu as a ContextMenu window; the item is then looked up there
            // by its text.
            fx(export::fire);
            MenuItem menuItem = fx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> item.equals(i.getText())).findFirst().orElseThrow());
            assertStopsAtLicenceCheck(() -> {
                // Hides the popup before firing the item, inside the fxLater call, so the dialog
                // opens with no menu left showing.
                menuItem.getParentPopup().hide();
                menuItem.fire();
            });
        }
    }

    /**
     * The maker's web API and the licence platform as the program calls them: sign-in with tokens
     * bound to nonces, an ad for adv_position_01, an update reply, the feedback address, and a
     * licence check that needs a code and refuses all. A test may replace one action's reply.
     */
    public static final class ApiServer {
        /**
         * Bound to the loopback address on port 0 so the system picks a free port; url() reads the
         * port actually bound.
         */
        private final HttpServer server;
        /**
         * Replies set through reply; an action missing here falls back to standard.
         */
        private final Map<String, Function<Map<String, String>, String>> replies = new ConcurrentHashMap<>();
        private final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();
        /**
         * Records every nonce polled, including those for which no token has been issued yet.
         */
        private final List<String> polledNonces = new CopyOnWriteArrayList<>();
        private final Map<String, String> tokensByNonce = new ConcurrentHashMap<>();
        private final Map<String, String> accountsByToken = new ConcurrentHashMap<>();
        /**
         * volatile so that a change made on the test thread is seen by the server's handler
         * thread.
         */
        public volatile String latestVersion = "V1.0.3";

        ApiServer() {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", ex -> {
                // try (ex) closes the exchange after every request, the early return for the image
                // included.
                try (ex) {
                    String path = ex.getRequestURI().getPath();
                    if (path.equals("/ad.png")) {
                        send(ex, 200, "image/png", png());
                        return;
                    }
                    // The action is the last path segment, so "/x/check_login" and "/check_login"
                    // both give "check_login".
                    String action = path.substring(path.lastIndexOf('/') + 1);
                    // The body is read as a URL-encoded form; only the most recent form per action
                    // is kept.
                    Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    lastForms.put(action, form);
                    String body = replies.getOrDefault(action, f -> standard(action, f)).apply(form);
                    // null, from an override or from an unknown action, is answered with 503.
                    if (body == null) {
                        send(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
                    }
                }
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        /** Replaces an action's reply; a function returning null answers 503. */
        public void reply(String action, Function<Map<String, String>, String> reply) {
            replies.put(action, reply);
        }

        public void resetReplies() {
            replies.clear();
        }

        public Map<String, String> lastForm(String action) {
            return lastForms.getOrDefault(action, Map.of());
        }

        public List<String> polledNonces() {
            return polledNonces;
        }

        /** What finishing the web login page for a nonce does: issues a token for it. */
        public String finishLogin(String nonce, String account) {
            // After this, polling with the nonce returns the token, and check_login with the token
            // answers with the account.
            String token = UUID.randomUUID().toString();
            accountsByToken.put(token, account);
            tokensByNonce.put(nonce, token);
            return token;
        }

        public static String ok(String data) {
            // code 1 means success; data is inserted as raw JSON text, so callers pass "{}",
            // "null" or an object.
            return "{\"code\":1,\"msg\":\"成功\",\"data\":" + data + "}";
        }

        public static String refused(String msg) {
            // code 0 with the given message and null data.
            return "{\"code\":0,\"msg\":\"" + msg + "\",\"data\":null}";
        }

        private String standard(String action, Map<String, String> f) {
            return switch (action) {
                case "poll_login_token" -> {
                    // Returns an empty data object until finishLogin has issued a token for this
                    // nonce.
                    polledNonces.add(f.get("client_nonce"));
                    String token = tokensByNonce.get(f.get("client_nonce"));
                    yield ok(token == null ? "{}" : "{\"token\":\"" + token + "\"}");
                }
                case "check_login" -> {
                    // A missing token becomes "", which matches no account and is refused.
                    String account = accountsByToken.get(f.getOrDefault("token", ""));
                    yield account == null ? refused("登录已失效") : ok("{\"account_name\":\"" + account + "\"}");
                }
                // Only adv_position_01 gets an ad, whose image URL points at the /ad.png path
                // served above; other positions get null data.
                case "get_one_adv" -> "adv_position_01".equals(f.get("adv_position"))
                        ? ok("{\"adv_url\":\"" + url() + "/ad.png\",\"target_url\":\"" + url() + "/ad-target\"}")
                        : ok("null");
                case "check_update" -> ok("{\"latest_version\":\"" + latestVersion + "\",\"changelog\":\"修复若干问题\",\"download_url\":\"" + url() + "/download\"}");
                // This reply carries url at the top level instead of under data, with its slashes
                // written as \/, so it is built by hand instead of through ok.
                case "get_feedback_url" -> "{\"code\":1,\"msg\":\"成功\",\"url\":\"" + url().replace("/", "\\/") + "\\/feedback?soft_number=\"}";
                // Every request is told that a code is required, and every code checked gets
                // status 0.
                case "check_get_auth_code" -> ok("{\"is_need_auth_code\":1,\"auth_code_url\":\"" + url() + "/auth-code\"}");
                case "check_auth_code_valid" -> ok("{\"auth_code_status\":0}");
                default -> null;
            };
        }

        /**
         * An empty body gives an empty map. Pairs without "=" or with an empty key (eq == 0) are
         * dropped, and a repeated key keeps its last value.
         */
        private static Map<String, String> parse(String raw) {
            Map<String, String> map = new HashMap<>();
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return map;
        }

        private static byte[] png() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes a fresh 120×40 image of all-default pixels for each request.
            ImageIO.write(new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        }

        private static void send(com.sun.net.httpserver.HttpExchange ex, int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            // The length is sent with the headers before the body, so it must equal the bytes
            // written next.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
    }
}
