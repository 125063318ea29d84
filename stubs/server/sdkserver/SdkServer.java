/*
 * Stand-in for the SDK server and the game's CDN, which can't be had here. It is not the real
 * server: it listens on this machine (the port of sdkUrl in src/main/assets/sy_sdk.properties) and
 * answers SySdk's form posts with JSON:
 *   /privacy  the privacy document for the cpId, from stubs/server/privacy.json
 *   /account  verifies a channel sign-in: a stable user id for each channel uid, a new token
 *   /order    checks the product and price against its catalogue and stores the order
 *   /cdn/...  the files of a folder, with Content-Length and byte ranges (for download/)
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    public static final String SETTINGS = "src/main/assets/sy_sdk.properties";
    public static final String PRIVACY = "stubs/server/privacy.json";

    /** The catalogue: product id to its price in yuan × 100. */
    private static final Map<String, Integer> PRODUCTS = Map.of("1", 600, "2", 3000, "3", 650);

    private final HttpServer server;
    private final File cdnRoot;
    private final String baseUrl;
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final AtomicLong sequence = new AtomicLong(1);

    /**
     * Listens on the port of sdkUrl in the settings; cdnRoot is the folder served under /cdn/.
     */
    public static SdkServer start(File cdnRoot) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
        }
        String sdkUrl = settings.getProperty("sdkUrl");
        int port = Integer.parseInt(sdkUrl.replaceAll(".*:(\\d+)/?.*", "$1"));
        return new SdkServer(port, cdnRoot, sdkUrl);
    }

    private SdkServer(int port, File cdnRoot, String baseUrl) throws IOException {
        this.cdnRoot = cdnRoot;
        this.baseUrl = baseUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/privacy", exchange -> reply(exchange, () -> privacy(form(exchange))));
        server.createContext("/account", exchange -> reply(exchange, () -> account(form(exchange))));
        server.createContext("/order", exchange -> reply(exchange, () -> order(form(exchange))));
        server.createContext("/cdn/", this::cdn);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The orders created so far, by order number, each with the form that created it. */
    public synchronized Map<String, Map<String, String>> getOrders() {
        return new LinkedHashMap<>(orders);
    }

    private JSONObject privacy(Map<String, String> form) throws IOException, JSONException {
        JSONObject documents = new JSONObject(new String(Files.readAllBytes(new File(PRIVACY).toPath()),
                StandardCharsets.UTF_8));
        JSONObject document = documents.optJSONObject(String.valueOf(form.get("cpId")));
        return document != null ? document : refusal("no privacy document for cpId " + form.get("cpId"));
    }

    private synchronized JSONObject account(Map<String, String> form) throws JSONException {
        String uid = form.get("uid");
        String session = form.get("session");
        if (uid == null || uid.isEmpty() || session == null || session.isEmpty()) {
            return refusal("uid and session are required");
        }
        String key = form.get("channel") + ":" + uid;
        String userId = userIds.get(key);
        if (userId == null) {
            userId = String.valueOf(100000 + userIds.size() + 1);
            userIds.put(key, userId);
        }
        return new JSONObject().put("code", 0)
                .put("userID", userId)
                .put("username", "player" + userId)
                .put("token", UUID.randomUUID().toString())
                .put("CallBackContent", new JSONObject().put("isAdult", 1).toString());
    }

    private synchronized JSONObject order(Map<String, String> form) throws JSONException {
        Integer unitPrice = PRODUCTS.get(form.get("productId"));
        int buyNum = parse(form.get("buyNum"));
        if (unitPrice == null || buyNum < 1 || parse(form.get("price")) != unitPrice * buyNum) {
            return refusal("bad order: product " + form.get("productId") + ", price " + form.get("price"));
        }
        String orderNum = "SY" + System.currentTimeMillis() + sequence.getAndIncrement();
        orders.put(orderNum, form);
        return new JSONObject().put("code", 0)
                .put("orderNum", orderNum)
                .put("notify_url", baseUrl + "notify");
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", message);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private interface Answer {
        JSONObject get() throws IOException, JSONException;
    }

    private static void reply(HttpExchange exchange, Answer answer) throws IOException {
        byte[] body;
        try {
            body = answer.get().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves a file of cdnRoot, from the offset of a "bytes=N-" range when one is asked. */
    private void cdn(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/cdn/".length());
        File file = new File(cdnRoot, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.matches("bytes=\\d+-");
        if (ranged) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(ranged ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // the client may close after reading only the length, as DownloadTask's size request does
        } finally {
            exchange.close();
        }
    }

    /** Runs the stand-in until the process ends; the optional argument is the CDN folder. */
    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/server/cdn"));
        System.out.println("SDK server stand-in listening; settings " + SETTINGS);
    }
}
