/*
 * Stand-in, written for this project, for the servers the app talks to: the three CMS video
 * sites, the 荐片 gateway, the 大师兄 api, the 汕头橄榄台 live api, the update server and the media
 * they serve, all on 127.0.0.1:18765 (addressed as http://localhost:18765), plus a WebDAV server
 * (Debian's rclone) on 127.0.0.1:18766. Every answer is worked out from the files under
 * stubs/data, stubs/media and stubs/webdav; "{base}" in them stands for BASE.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StandIns {
    public static final int PORT = 18765;
    public static final String BASE = "http://localhost:18765";
    public static final int WEBDAV_PORT = 18766;
    public static final String WEBDAV_URL = "http://localhost:18766/";
    public static final String WEBDAV_USER = "immovie";
    public static final String WEBDAV_PASS = "webdav-pass";

    static final File ROOT = new File(System.getProperty("user.dir"));
    static final File STUBS = new File(ROOT, "stubs");

    /** The package that the update manifest describes and /download/... serves. */
    public static volatile File updatePackage = new File(STUBS, "data/immovie-legacy-tv-1.0.1.apk");
    /** Lifetime of Shantou resolve tokens in seconds; -1 takes token_ttl from stubs/data/shantou.json. */
    public static volatile long tokenTtlSeconds = -1;

    private static HttpServer server;
    private static Process rclone;
    private static boolean hooked;
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void start() {
        if (started) return;
        if (server == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                s.createContext("/", StandIns::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in-http");
                    t.setDaemon(true);
                    return t;
                }));
                Apis.jpSecret = Apis.hex(24);
                // Started from a daemon thread, so its dispatcher is a daemon too: a JVM that
                // never calls stop() still exits, and the shutdown hook ends rclone.
                Thread t = new Thread(s::start);
                t.setDaemon(true);
                t.start();
                t.join();
                server = s;
            } catch (BindException e) {
                log("port " + PORT + " already bound: taking it as a running stand-in");
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        startWebDav();
        started = true;
    }

    public static synchronized void stop() {
        started = false;
        if (server != null) {
            server.stop(0);
            server = null;
        }
        killRclone();
    }

    // ---- WebDAV through rclone ----

    private static void startWebDav() {
        if (answers(WEBDAV_PORT)) {
            log("port " + WEBDAV_PORT + " already answers: taking it as a running WebDAV");
            return;
        }
        File exe = null;
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File f = new File(dir, "rclone");
            if (exe == null && f.canExecute()) exe = f;
        }
        if (exe == null) {
            log("rclone is not on the PATH: no WebDAV");
            return;
        }
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread(StandIns::killRclone, "stand-in-rclone-kill"));
            hooked = true;
        }
        try {
            File logFile = new File(System.getProperty("java.io.tmpdir"), "stand-in-rclone.log");
            rclone = new ProcessBuilder(exe.getPath(), "serve", "webdav", new File(STUBS, "webdav").getPath(),
                    "--addr", "127.0.0.1:" + WEBDAV_PORT, "--user", WEBDAV_USER, "--pass", WEBDAV_PASS,
                    "--read-only")
                    .redirectErrorStream(true).redirectOutput(logFile).start();
            for (int i = 0; i < 100 && rclone.isAlive() && !answers(WEBDAV_PORT); i++) Thread.sleep(100);
            if (!answers(WEBDAV_PORT)) log("rclone did not come up; see " + logFile);
        } catch (Exception e) {
            log("rclone failed to start: " + e);
        }
    }

    private static synchronized void killRclone() {
        Process p = rclone;
        rclone = null;
        if (p == null) return;
        p.destroy();
        try {
            if (!p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private static boolean answers(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- routing ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/cms/")) Apis.cms(ex, path);
            else if (path.startsWith("/jp/")) Apis.jp(ex, path.substring(3));
            else if (path.startsWith("/dsx/")) Apis.dsx(ex, path.substring(4));
            else if (path.startsWith("/shantou/")) Apis.shantou(ex, path.substring(8));
            else if (path.equals("/api/app_update.json")) updateManifest(ex);
            else if (path.startsWith("/download/")) download(ex, path);
            else if (path.startsWith("/media/")) media(ex, path.substring(7));
            else text(ex, 404, "not found: " + path);
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            try {
                text(ex, 500, "stand-in error: " + e);
            } catch (IOException ignored) {
                // the answer was under way already
            }
        } finally {
            ex.close();
        }
    }

    // ---- update server ----

    private static void updateManifest(HttpExchange ex) throws Exception {
        JSONObject m = data("update.json");
        JSONObject tv = m.getJSONObject("platforms").getJSONObject("android_legacy_tv");
        byte[] pkg = Files.readAllBytes(updatePackage.toPath());
        tv.put("size", (long) pkg.length);
        tv.put("sha256", Apis.hex(MessageDigest.getInstance("SHA-256").digest(pkg)));
        json(ex, 200, m);
    }

    private static void download(HttpExchange ex, String path) throws Exception {
        JSONObject tv = data("update.json").getJSONObject("platforms").getJSONObject("android_legacy_tv");
        String want = URI.create(tv.getString("url")).getPath();
        File pkg = updatePackage;
        if (!path.equals(want) || !pkg.isFile()) {
            text(ex, 404, "no such package: " + path);
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(pkg.toPath()), true);
    }

    // ---- media ----

    private static void media(HttpExchange ex, String rel) throws Exception {
        File dir = new File(STUBS, "media").getCanonicalFile();
        File f = new File(dir, rel).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getPath() + File.separator) || !f.isFile()) {
            text(ex, 404, "no such media: /media/" + rel);
            return;
        }
        if (rel.startsWith("live/") && rel.endsWith(".m3u8")) {
            String stream = rel.substring(5, rel.length() - 5);
            String refusal = Apis.checkToken(stream, query(ex).get("token"));
            if (refusal != null) {
                json(ex, 403, Apis.obj("code", 403, "msg", refusal));
                return;
            }
        }
        String name = f.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type;
        switch (ext) {
            case "m3u8": type = "application/vnd.apple.mpegurl"; break;
            case "m3u": type = "audio/x-mpegurl; charset=utf-8"; break;
            case "txt": type = "text/plain; charset=utf-8"; break;
            case "ts": type = "video/mp2t"; break;
            case "mp4": type = "video/mp4"; break;
            case "png": type = "image/png"; break;
            default: type = "application/octet-stream";
        }
        byte[] body = Files.readAllBytes(f.toPath());
        if (ext.startsWith("m3u") || ext.equals("txt")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", BASE).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, body, true);
    }

    // ---- helpers shared with Apis ----

    static JSONObject data(String name) throws Exception {
        String text = new String(Files.readAllBytes(new File(STUBS, "data/" + name).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text.replace("{base}", BASE));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Sends a whole body, or with ranges on the part a "bytes=a-b", "bytes=a-" or "bytes=-n" Range asks for. */
    static void send(HttpExchange ex, int code, String type, byte[] body, boolean ranges) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ranges) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.matches("bytes=(\\d*)-(\\d*)") && !range.equals("bytes=-")) {
                String[] ab = range.substring(6).split("-", -1);
                long len = body.length;
                long start = ab[0].isEmpty() ? Math.max(0, len - Long.parseLong(ab[1])) : Long.parseLong(ab[0]);
                long end = ab[0].isEmpty() || ab[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(ab[1]));
                if (start >= len || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    code = 416;
                    body = new byte[0];
                } else {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
                    code = 206;
                    body = Arrays.copyOfRange(body, (int) start, (int) end + 1);
                }
            }
        }
        if (ex.getRequestMethod().equals("HEAD") || body.length == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void log(String msg) {
        System.err.println("[stand-in] " + msg);
    }
}
