/*
 * Local stand-in for the two servers the app talks to, which cannot be reached here:
 *  - the app's API server (device registration, server list, ISP scan, invite, feedback, version,
 *    VIP status, connection stats, remote config, and hello.txt for the ping test), and
 *  - the "more apps" server (console/api/api.php plus the app icons it links to).
 * Every answer is computed from the request and the files in stubs/data (found through the system
 * property "stub.data", else by looking for stubs/data above the working directory or this class).
 * Requests follow the app's HttpClients: GET queries arrive Base64 in header s-req-param, POST
 * bodies are sent as is, and s-auth-id / s-auth-token identify a registered device.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class StubServer {
    /** The port the manifest's API hosts (meta-data api_2..api_4) name. */
    public static final int PORT = 18080;
    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();
    private static volatile StubServer last;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextAuthId = new AtomicLong(1000);
    private final AtomicInteger nextInviteId = new AtomicInteger(1);
    private final AtomicInteger nextFeedbackId = new AtomicInteger(1);
    private final Map<String, long[]> devices = new HashMap<>();          // dev_id -> {auth_id, auth_token}
    private final Map<Long, Long> tokens = new ConcurrentHashMap<>();     // auth_id -> auth_token
    private final Map<Long, Long> vip = new ConcurrentHashMap<>();        // auth_id -> expiry millis
    private volatile boolean refusingRegistrations;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        data = findDataDir();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port, or returns the one already running there. Port 0 picks a free port. */
    public static synchronized StubServer start(int port) {
        StubServer s = RUNNING.get(port);
        if (s == null) {
            try {
                s = new StubServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("cannot start stub server on port " + port, e);
            }
            RUNNING.put(s.port(), s);
        }
        last = s;
        return s;
    }

    public void stop() {
        synchronized (StubServer.class) {
            RUNNING.remove(port());
            if (last == this) last = RUNNING.isEmpty() ? null : RUNNING.values().iterator().next();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:<port>/" of the most recently started server still running (default port if none). */
    public static String baseUrl() {
        StubServer s = last;
        return s != null ? s.url() : "http://127.0.0.1:" + PORT + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Bodies received on a path such as "v2/invite/" in order (for a GET: the decoded s-req-param, or ""). */
    public List<String> received(String path) {
        List<String> l = received.get(normalize(path));
        if (l == null) return Collections.emptyList();
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    public void setVip(long authId, long expireMillis) {
        vip.put(authId, expireMillis);
    }

    public void clearVip(long authId) {
        vip.remove(authId);
    }

    /** While set, device registrations are refused (400). */
    public void refuseRegistrations(boolean refuse) {
        refusingRegistrations = refuse;
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = normalize(ex.getRequestURI().getPath());
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String param = header(ex, "s-req-param");
            String query = param.isEmpty() ? nz(ex.getRequestURI().getRawQuery())
                    : new String(Base64.getDecoder().decode(param.trim()), StandardCharsets.UTF_8);
            received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()))
                    .add("GET".equals(method) ? query : body);
            route(ex, method, path, body, query);
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", error(400, "bad request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String body, String query) throws IOException {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (post && path.equals("v2/device/")) { json(ex, register(body)); return; }
        if (get && path.equals("v2/scan/")) { json(ex, scan(ex)); return; }
        if ((get || "HEAD".equals(method)) && path.equals("hello.txt")) { send(ex, 200, "text/plain", "signal!\n"); return; }
        if (post && path.equals("console/api/api.php")) { json(ex, moreApps(ex)); return; }
        if (get && path.startsWith("icons/")) { icon(ex, path.substring(6)); return; }
        if (get && path.equals("remote-config/")) { json(ex, read("remote-config.json").getAsJsonObject()); return; }
        boolean known = (get && (path.equals("v2/server/") || path.equals("v2/version/") || path.equals("vip/v2/status/")))
                || (post && (path.equals("v2/invite/") || path.equals("v2/feedback/") || path.equals("v2/connection/")));
        if (!known) { send(ex, 404, "application/json", error(404, "not found")); return; }
        long authId = authorized(ex);
        if (authId < 0) { send(ex, 401, "application/json", error(401, "auth error")); return; }
        JsonObject out = new JsonObject();
        switch (path) {
            case "v2/server/": out = serverList(ex); break;
            case "v2/version/": out = version(query, header(ex, "s-app-ver-code")); break;
            case "vip/v2/status/": out = vipStatus(authId, header(ex, "s-req-account")); break;
            case "v2/invite/": parse(body); out.addProperty("invite_id", nextInviteId.getAndIncrement()); break;
            case "v2/feedback/": parse(body); out.addProperty("feedback_id", nextFeedbackId.getAndIncrement()); break;
            default: parse(body); out.addProperty("status", "ok"); break; // v2/connection/
        }
        json(ex, out);
    }

    private JsonObject register(String body) {
        JsonObject req = parse(body);
        if (!req.has("dev_id") || req.get("dev_id").isJsonNull()) throw new IllegalArgumentException("dev_id missing");
        String devId = req.get("dev_id").getAsString();
        if (refusingRegistrations) throw new IllegalArgumentException("device refused");
        long[] ids;
        synchronized (devices) {
            ids = devices.get(devId);
            if (ids == null) {
                ids = new long[] {nextAuthId.getAndIncrement(), random.nextLong() & Long.MAX_VALUE | 1L};
                devices.put(devId, ids);
                tokens.put(ids[0], ids[1]);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("auth_id", ids[0]);
        out.addProperty("auth_token", ids[1]);
        return out;
    }

    /** The auth id of a registered device matching the headers, or -1. */
    private long authorized(HttpExchange ex) {
        try {
            long id = Long.parseLong(header(ex, "s-auth-id").trim());
            Long token = tokens.get(id);
            return token != null && token == Long.parseLong(header(ex, "s-auth-token").trim()) ? id : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JsonObject serverList(HttpExchange ex) {
        JsonObject src = read("servers.json").getAsJsonObject();
        String host = host(ex);
        JsonArray free = new JsonArray(), vips = new JsonArray();
        for (JsonElement e : src.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("host", host);
            s.addProperty("ip", host);
            s.addProperty("port", port());
            (s.has("vip") && s.get("vip").getAsBoolean() ? vips : free).add(s);
        }
        JsonObject info = new JsonObject();
        info.addProperty("ip", clientAddress(ex));
        info.addProperty("countryCode", read("isp.json").getAsJsonObject().get("countryCode").getAsString());
        JsonObject vipGroup = src.getAsJsonObject("vip").deepCopy();
        vipGroup.add("servers", vips);
        withPort(vipGroup.getAsJsonObject("portInfo"));
        JsonObject config = src.getAsJsonObject("config").deepCopy();
        JsonObject def = new JsonObject();
        JsonArray ping = new JsonArray();
        ping.add("http://" + host + ":" + port() + "/hello.txt");
        def.add("ping_url", ping);
        config.add("default", def);

        JsonObject out = new JsonObject();
        out.add("info", info);
        out.add("servers", free);
        out.add("portInfo", withPort(src.getAsJsonObject("portInfo").deepCopy()));
        out.add("credential", src.get("credential"));
        out.add("vip", vipGroup);
        out.add("config", config);
        return out;
    }

    private JsonObject withPort(JsonObject portInfo) {
        JsonArray ports = new JsonArray();
        ports.add(port());
        portInfo.add("ports", ports);
        return portInfo;
    }

    private JsonObject scan(HttpExchange ex) {
        JsonObject out = new JsonObject();
        out.addProperty("query", clientAddress(ex));
        for (Map.Entry<String, JsonElement> e : read("isp.json").getAsJsonObject().entrySet()) out.add(e.getKey(), e.getValue());
        return out;
    }

    /** The newest version when it is newer than the one the app sent, else an answer without a version. */
    private JsonObject version(String query, String appVersionCode) {
        JsonObject newest = read("version.json").getAsJsonObject();
        boolean newer = appVersionCode.isEmpty() || newest.get("versionCode").getAsLong() > Long.parseLong(appVersionCode.trim());
        JsonObject out = newer ? newest : new JsonObject();
        Map<String, String> q = parseQuery(query);
        if (q.containsKey("country")) out.addProperty("country", q.get("country"));
        if (q.containsKey("lang")) out.addProperty("lang", q.get("lang"));
        return out;
    }

    private JsonObject vipStatus(long authId, String account) {
        Long expire = vip.get(authId);
        JsonObject out = new JsonObject();
        if (expire == null || expire <= System.currentTimeMillis()) {
            out.addProperty("code", 1);
            out.addProperty("msg", "not vip");
        } else {
            out.addProperty("code", 0);
            out.addProperty("expire", expire);
            out.addProperty("account", account.isEmpty() ? String.valueOf(authId) : account);
            out.addProperty("type", 1);
        }
        return out;
    }

    private JsonObject moreApps(HttpExchange ex) {
        String base = "http://" + host(ex) + ":" + port() + "/icons/";
        JsonArray list = new JsonArray();
        for (JsonElement e : read("apps.json").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject(), o = new JsonObject();
            o.add("ID", a.get("ID"));
            o.add("Name", a.get("Name"));
            o.addProperty("Icon", base + a.get("IconFile").getAsString());
            o.add("PackageName", a.get("PackageName"));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("MESSAGE", "success");
        out.add("DATA", list);
        return out;
    }

    private void icon(HttpExchange ex, String name) throws IOException {
        Path file = data.resolve("icons").resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+\\.png") || !Files.isRegularFile(file)) {
            send(ex, 404, "application/json", error(404, "not found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------- helpers

    private JsonElement read(String file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + data.resolve(file), e);
        }
    }

    private static JsonObject parse(String body) {
        JsonElement e = JsonParser.parseString(body.isEmpty() ? "{}" : body);
        if (!e.isJsonObject()) throw new IllegalArgumentException("body is not a JSON object");
        return e.getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Host part of the Host header (127.0.0.1 if absent). */
    private static String host(HttpExchange ex) {
        String h = header(ex, "Host").trim();
        if (h.isEmpty()) return "127.0.0.1";
        if (h.startsWith("[")) return h.substring(0, h.indexOf(']') + 1);
        int i = h.lastIndexOf(':');
        return i < 0 ? h : h.substring(0, i);
    }

    private static String clientAddress(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String header(HttpExchange ex, String name) {
        return nz(ex.getRequestHeaders().getFirst(name));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** Path without the leading "/"; API paths keep (or get) their trailing "/". */
    private static String normalize(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        boolean file = p.contains(".") || p.startsWith("icons/");
        return file || p.isEmpty() || p.endsWith("/") ? p : p + "/";
    }

    private String error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return gson.toJson(o);
    }

    private void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(bytes);
        }
    }

    /** stubs/data: -Dstub.data, else the first stubs/data above the working directory or this class's location. */
    private static Path findDataDir() {
        String prop = System.getProperty("stub.data");
        if (prop != null) return Paths.get(prop).toAbsolutePath();
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory is enough
        }
        for (File dir : starts) {
            for (File d = dir; d != null; d = d.getParentFile()) {
                File c = new File(d, "stubs/data/servers.json");
                if (c.isFile()) return c.getParentFile().toPath();
            }
        }
        throw new IllegalStateException("stubs/data not found; set -Dstub.data=<dir>");
    }
}
