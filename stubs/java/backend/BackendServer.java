/*
 * Stand-in for the outside servers that the SDK talks to: the app config host, the editions
 * catalog / entitlement / package / cover hosts and the ads backend (ad packages, slot selector
 * script, MRAID script, analytics token and event upload). Own code, written from the callers.
 * A plain JDK HttpServer on a loopback port that serves one data folder (see stubs/data/sample):
 * it builds the per-org SQLite catalogs and their diffs from the folder's edition descriptions,
 * the encrypted edition packages with placeholder page images, covers at the asked size and the
 * ad files, and keeps the analytics uploads it receives.
 *
 * Start: java backend.BackendServer PORT DATA_FOLDER, or BackendServer.start(port, dataDir) from
 * code; the code is pointed at it with the system property TEST_RUNNER_SERVER_URL = the base URL.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendServer {
    private static BackendServer shared;

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogs catalogs;
    private final EditionPackages packages;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> analyticsEvents = Collections.synchronizedList(new ArrayList<>());
    /** Set by main(): every answered request is printed. */
    private volatile boolean printRequests;

    public BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        if (!new File(dataDir, "backend.json").isFile()) {
            throw new IOException("No backend.json in " + dataDir);
        }
        System.setProperty("java.awt.headless", "true");
        catalogs = new Catalogs(dataDir);
        packages = new EditionPackages(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the shared stand-in on 127.0.0.1 (port 0 = any free port) and returns its base URL,
     * ending in "/". When it already runs on that folder (and port, unless 0 is asked) it is kept,
     * so the base URL stays the same for the whole run (the app config URL is read once).
     */
    public static synchronized String start(int port, File dataDir) throws IOException {
        if (shared != null && shared.dataDir.getCanonicalFile().equals(dataDir.getCanonicalFile())
                && (port == 0 || port == shared.server.getAddress().getPort())) {
            return shared.baseUrl();
        }
        stop();
        shared = new BackendServer(port, dataDir);
        return shared.baseUrl();
    }

    public static synchronized void stop() {
        if (shared != null) {
            shared.close();
            shared = null;
        }
    }

    /** The shared stand-in, or null when it is not running. */
    public static synchronized BackendServer instance() {
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "METHOD /path?query STATUS" for every request answered so far. */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** Every analytics event that arrived in an accepted upload, oldest first. */
    public List<JsonObject> receivedAnalyticsEvents() {
        synchronized (analyticsEvents) {
            return new ArrayList<>(analyticsEvents);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java backend.BackendServer PORT DATA_FOLDER");
            System.exit(2);
        }
        BackendServer s = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
        s.printRequests = true;
        System.out.println("Backend stand-in serving " + s.dataDir.getAbsolutePath() + " at " + s.baseUrl());
        System.out.println("Point the app at it with -DTEST_RUNNER_SERVER_URL=" + s.baseUrl());
        System.out.println("Analytics events received so far: " + s.baseUrl() + "_backend/analytics");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- requests

    static final class Reply {
        int status;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return json(status, o);
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }
    }

    private static final Pattern CATALOG = Pattern.compile("/editions/catalog/([^/]+)/issues\\.sqlite3(?:/diff/([^/]+))?");
    private static final Pattern DOWNLOAD_INFO = Pattern.compile("/editions/downloadinfo/([^/]+)\\.json");
    private static final Pattern PACKAGE = Pattern.compile("/editions/packages/([^/]+)/([^/]+)/(\\d+)/(metadata\\.xml|Archive\\.tar)");
    private static final Pattern COVER = Pattern.compile("/covers/([^/]+)\\.jpg");
    private static final Pattern AD_PACKAGE = Pattern.compile("/ads/packages/([^/]+)\\.zip");
    private static final Pattern SELECTOR = Pattern.compile("/slots/v\\d+/android/([^/]+)/adselector\\.js");
    private static final Pattern MRAID = Pattern.compile("/android/mraid/[^/]+\\.mraid\\.js");

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Reply reply;
        try {
            reply = route(exchange, method, path, query(rawQuery));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        String line = method + " " + path + (rawQuery == null ? "" : "?" + rawQuery) + " " + reply.status;
        requestLog.add(line);
        if (printRequests) System.out.println(line);
        send(exchange, method, reply);
    }

    private Reply route(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        String base = base(ex);
        boolean get = method.equals("GET") || method.equals("HEAD");
        Matcher m;
        if (path.equals("/config/v1") || path.equals("/config/v1/")) {
            return get ? config(ex, base) : Reply.error(405, "GET only");
        }
        if ((m = CATALOG.matcher(path)).matches()) {
            if (!get) return Reply.error(405, "GET only");
            return m.group(2) == null
                    ? catalogs.full(m.group(1), base)
                    : catalogs.diff(m.group(1), m.group(2), q.get("generation"), base);
        }
        if ((m = DOWNLOAD_INFO.matcher(path)).matches()) {
            if (!get) return Reply.error(405, "GET only");
            return packages.downloadInfo(m.group(1), q.get("accepted_variants"),
                    ex.getRequestHeaders().getFirst("Authorization"), base);
        }
        if ((m = PACKAGE.matcher(path)).matches()) {
            if (!get) return Reply.error(405, "GET only");
            byte[] bytes = packages.packageFile(m.group(1), m.group(2), Integer.parseInt(m.group(3)),
                    m.group(4).equals("Archive.tar"), base);
            if (bytes == null) return Reply.error(404, "no such package");
            return ranged(ex, bytes, "application/octet-stream");
        }
        if ((m = COVER.matcher(path)).matches()) {
            if (!get) return Reply.error(405, "GET only");
            byte[] jpeg = packages.cover(m.group(1), intParam(q, "width"), intParam(q, "height"),
                    intParam(q, "dpr"), q.get("mode"));
            return jpeg == null ? Reply.error(404, "no such edition") : new Reply(200, "image/jpeg", jpeg);
        }
        if ((m = AD_PACKAGE.matcher(path)).matches()) {
            if (!get) return Reply.error(405, "GET only");
            byte[] zip = adPackage(dataDir, m.group(1));
            return zip == null ? Reply.error(404, "no such ad") : ranged(ex, zip, "application/zip");
        }
        if ((m = SELECTOR.matcher(path)).matches()) {
            if (!get) return Reply.error(405, "GET only");
            return adSelector(ex, m.group(1), base);
        }
        if (MRAID.matcher(path).matches()) {
            if (!get) return Reply.error(405, "GET only");
            return mraid(ex);
        }
        if (path.equals("/analytics-upload/v1/new-token")) {
            if (!method.equals("POST")) return Reply.error(405, "POST only");
            JsonObject o = new JsonObject();
            o.addProperty("token", Tokens.issue(settings()));
            return Reply.json(200, o);
        }
        if (path.equals("/analytics-upload/v2/events")) {
            if (!method.equals("POST")) return Reply.error(405, "POST only");
            return events(readBody(ex));
        }
        if (path.equals("/_backend/analytics")) {
            JsonArray all = new JsonArray();
            for (JsonObject e : receivedAnalyticsEvents()) all.add(e);
            return Reply.json(200, all);
        }
        return Reply.error(404, "not found");
    }

    private void send(HttpExchange ex, String method, Reply reply) throws IOException {
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean noBody = reply.body == null || reply.status == 304 || method.equals("HEAD");
        if (noBody && reply.body != null && method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
        }
        ex.sendResponseHeaders(reply.status, noBody ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
        if (!noBody && reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    /** Answers "Range: bytes=a-[b]" with 206, or 416 when a is at or past the end. */
    static Reply ranged(HttpExchange ex, byte[] bytes, String type) {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        Reply reply;
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            reply = new Reply(200, type, bytes);
        } else {
            long len = bytes.length;
            long from;
            long to;
            if (m.group(1).isEmpty()) { // suffix range: the last n bytes
                long n = Long.parseLong(m.group(2));
                from = Math.max(0, len - n);
                to = len - 1;
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
            }
            if (from >= len || from > to) {
                reply = Reply.empty(416);
                reply.headers.put("Content-Range", "bytes */" + len);
                return reply;
            }
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(bytes, (int) from, part, 0, part.length);
            reply = new Reply(206, type, part);
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        reply.headers.put("Accept-Ranges", "bytes");
        return reply;
    }

    // ---------------------------------------------------------------- app config

    private Reply config(HttpExchange ex, String base) throws IOException {
        JsonObject s = settings();
        JsonObject c = new JsonObject();
        c.addProperty("richie_app_id", s.get("richie_app_id").getAsString());
        c.addProperty("key", s.get("key").getAsString());
        c.addProperty("iv", s.get("iv").getAsString());
        c.addProperty("epaper_ad_placement_mode", s.get("epaper_ad_placement_mode").getAsString());
        c.addProperty("editions_enable_crosswords", s.get("editions_enable_crosswords").getAsBoolean());
        c.addProperty("editions_issue_list_url_template", base + "editions/catalog/{{org}}/issues.json");
        c.addProperty("editions_issue_metadata_url", base + "editions/downloadinfo");
        JsonArray orgs = new JsonArray();
        for (String org : catalogs.orgs()) orgs.add(org);
        c.add("editions_orgs", orgs);
        byte[] body = c.toString().getBytes(StandardCharsets.UTF_8);
        return withEtag(ex, new Reply(200, "application/json", body));
    }

    /** ETag from the body; 304 without a body when If-None-Match names it. */
    private static Reply withEtag(HttpExchange ex, Reply reply) {
        String etag = "\"" + Crypto.hex(Crypto.sha256(reply.body)).substring(0, 32) + "\"";
        reply.headers.put("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            reply.status = 304;
            reply.body = null;
        }
        return reply;
    }

    JsonObject settings() throws IOException {
        return readJson(new File(dataDir, "backend.json")).getAsJsonObject();
    }

    // ---------------------------------------------------------------- ads

    /** The ad folder ads/<id>/ zipped, or null when there is no such folder. */
    static byte[] adPackage(File dataDir, String id) throws IOException {
        File dir = new File(new File(dataDir, "ads"), id);
        if (id.contains("..") || !dir.isDirectory()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            addToZip(zip, dir, "");
        }
        return out.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                ZipEntry e = new ZipEntry(prefix + f.getName());
                e.setTime(0);
                zip.putNextEntry(e);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private Reply adSelector(HttpExchange ex, String appId, String base) throws IOException {
        if (!appId.equals(settings().get("richie_app_id").getAsString())) return Reply.error(404, "unknown app");
        File js = new File(dataDir, "ads/adselector.js");
        if (!js.isFile()) return Reply.error(404, "no selector");
        String text = new String(Files.readAllBytes(js.toPath()), StandardCharsets.UTF_8).replace("{{base}}", base);
        return withEtag(ex, new Reply(200, "application/javascript", text.getBytes(StandardCharsets.UTF_8)));
    }

    private Reply mraid(HttpExchange ex) throws IOException {
        File js = new File(dataDir, "ads/mraid.js");
        if (!js.isFile()) return Reply.error(404, "no mraid");
        long modified = js.lastModified() / 1000 * 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        Date sinceDate = since == null ? null : httpDate(since);
        if (sinceDate != null && modified <= sinceDate.getTime()) return Reply.empty(304);
        Reply r = new Reply(200, "application/javascript", Files.readAllBytes(js.toPath()));
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.headers.put("Last-Modified", f.format(new Date(modified)));
        return r;
    }

    private static Date httpDate(String s) {
        // The client writes its zone as "UTC" rather than "GMT"; both parse with zzz.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        try {
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private Reply events(byte[] body) throws IOException {
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = readAll(in);
            }
        }
        JsonArray list;
        try {
            list = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("events");
        } catch (RuntimeException e) {
            return Reply.error(400, "expected {\"events\":[...]}");
        }
        if (list == null) return Reply.error(400, "expected {\"events\":[...]}");
        JsonObject s = settings();
        for (JsonElement e : list) {
            JsonElement token = e.getAsJsonObject().get("richieUserToken");
            if (token == null || token.isJsonNull() || !Tokens.valid(s, token.getAsString())) {
                return Reply.error(401, "unknown user token");
            }
        }
        for (JsonElement e : list) analyticsEvents.add(e.getAsJsonObject());
        JsonObject ok = new JsonObject();
        ok.addProperty("received", list.size());
        return Reply.json(200, ok);
    }

    // ---------------------------------------------------------------- helpers

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? baseUrl() : "http://" + host + "/";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String name) {
        try {
            return q.containsKey(name) ? (int) Math.round(Double.parseDouble(q.get(name))) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** Analytics user tokens: a random part signed with the settings' secret, so no state is kept. */
    static final class Tokens {
        static String issue(JsonObject settings) {
            byte[] random = new byte[12];
            new java.security.SecureRandom().nextBytes(random);
            String id = Crypto.hex(random);
            return id + "." + sign(settings, id);
        }

        static boolean valid(JsonObject settings, String token) {
            int dot = token.indexOf('.');
            return dot > 0 && token.substring(dot + 1).equals(sign(settings, token.substring(0, dot)));
        }

        private static String sign(JsonObject settings, String id) {
            return Crypto.hex(Crypto.sha256(("analytics|" + secret(settings) + "|" + id).getBytes(StandardCharsets.UTF_8))).substring(0, 24);
        }
    }

    static String secret(JsonObject settings) {
        JsonElement s = settings.get("secret");
        return s == null ? "backend-stand-in" : s.getAsString();
    }
}
