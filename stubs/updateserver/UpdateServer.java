/*
 * Stands in for the real update server (app-update.php) on 127.0.0.1. It publishes one APK file
 * with the package info the caller read from it (package, versionCode, versionName, signer, min
 * SDK). A GET without a build parameter answers the release manifest computed from them; a GET
 * with the published build answers the file, honouring Range and If-Range (206 with Content-Range
 * when If-Range names the file's sha256, else 200), and another build gets 409 (a newer package
 * was published). A non-zero outage answers every request with that status (401 for a revoked
 * device, 503 for maintenance), and after slowAfter body bytes a download slows to one byte per 10
 * ms, like a poor connection, until slowAfter is set back to -1. buildApk makes a small real APK
 * with Debian's aapt.
 */
package updateserver;

import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServer {
    private final HttpServer server;
    private volatile byte[] file;
    private volatile JSONObject release;
    public volatile int outage;
    public volatile int slowAfter = -1;
    // One line per file request: its build, Range header and answer, e.g. "2 bytes=100- 206".
    public final List<String> log = new CopyOnWriteArrayList<>();

    public UpdateServer(File apk, PackageInfo info) throws Exception {
        publish(apk, info);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange);
            } catch (IOException | JSONException ignored) {
                // The client went away.
            }
        });
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app-update.php?app=gateway";
    }

    public void stop() {
        server.stop(0);
    }

    public void publish(File apk, PackageInfo info) throws IOException, JSONException {
        final byte[] bytes = Files.readAllBytes(apk.toPath());
        release = new JSONObject()
                .put("app", "gateway")
                .put("package", info.packageName)
                .put("build", info.getLongVersionCode())
                .put("version", info.versionName)
                .put("bytes", bytes.length)
                .put("sha256", sha256(bytes))
                .put("certificate_sha256",
                        sha256(info.signingInfo.getApkContentsSigners()[0].toByteArray()))
                .put("min_sdk", info.applicationInfo.minSdkVersion)
                .put("notes", "Fixes and improvements.");
        file = bytes;
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        final String query = String.valueOf(exchange.getRequestURI().getQuery());
        final JSONObject current = release;
        final byte[] body = file;
        if (outage != 0) {
            exchange.sendResponseHeaders(outage, -1);
            return;
        }
        if (!query.contains("build=")) {
            final byte[] json = current.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            return;
        }
        final String build = query.replaceAll(".*build=(\\d*).*", "$1");
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final String tag = '"' + current.getString("sha256") + '"';
        int start = 0;
        int status = 200;
        if (!build.equals(current.getString("build"))) {
            status = 409;
        } else if (range != null && range.matches("bytes=\\d+-")
                && tag.equals(exchange.getRequestHeaders().getFirst("If-Range"))) {
            start = Integer.parseInt(range.substring(6, range.length() - 1));
            status = start < body.length ? 206 : 416;
        }
        log.add(build + " " + range + " " + status);
        exchange.getResponseHeaders().set("ETag", tag);
        if (status == 206) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        } else if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(status, body.length - start);
        final OutputStream out = exchange.getResponseBody();
        for (int at = start; at < body.length; ) {
            final int slow = slowAfter;
            final int end = slow < 0 ? body.length
                    : Math.max(at + 1, Math.min(body.length, start + slow));
            out.write(body, at, end - at);
            out.flush();
            at = end;
            if (slow >= 0) sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds an unsigned APK holding only a manifest with these values, in dir. */
    public static File buildApk(File dir, String packageName, long build, String version)
            throws IOException, InterruptedException {
        final File manifest = new File(dir, "AndroidManifest.xml");
        final File apk = new File(dir, packageName + "-" + build + ".apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + build + "\" android:versionName=\"" + version
                + "\"><uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
        final Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        if (aapt.waitFor() != 0) throw new IOException("aapt failed");
        return apk;
    }
}
