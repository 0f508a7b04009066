/*
 * Tracks one pending app update from check to verified file. The constructor restores a saved
 * release from preferences, and refreshState derives state and message from the two files under
 * the private updates directory: update.part holds a partial download and update.apk a finished
 * one. openConnection makes the HTTP requests for the check and the download, and verifyDownload
 * checks a finished file before installation. The volatile fields are shared across threads:
 * paused can stop a request before it opens or stop hashing between blocks, connection exposes the
 * live request, and getStatus reports everything as a map.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

/**
 * Checks for, downloads and verifies signed app updates.
 *
 * Resumed downloads send the release validator in If-Range, so partial data from
 * another release is not reused.
 */
public final class UpdateManager {
    public final Activity activity;
    public final TokenStore tokenStore;
    public final Context appContext;
    public final SharedPreferences prefs;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in the constructor under the app's files directory, and holds both download files.
     */
    public final File updatesDir;
    public final File apkFile;
    /**
     * refreshState reports this file's length as downloadedBytes, and a length of zero means no
     * partial download.
     */
    public final File partFile;
    /**
     * Fixed at construction. When it is true and a test_endpoint preference exists, the endpoint,
     * the expected certificate digest, the accepted package name and the bearer-token requirement
     * all switch to test behaviour.
     */
    public final boolean testMode;
    /**
     * The values written in this class are idle, current, incompatible, ready, paused, available
     * and error. isBusy also recognises checking, downloading and verifying.
     */
    public volatile String state = "idle";
    public volatile String message = "Automatically checks for signed Acme releases.";
    /**
     * Set only from a saved release that passed isValidRelease and is newer than the installed
     * build. Null means no update is known, and getStatus then reports null release fields.
     */
    public volatile JSONObject release;
    /**
     * The request in progress. It is cleared whenever openConnection drops a failed or rejected
     * request.
     */
    public volatile HttpURLConnection connection;
    public volatile boolean updateCancelled;
    /**
     * Read before a request is opened and before each 64 KiB block is hashed.
     */
    public volatile boolean paused;
    public volatile long downloadedBytes;

    public UpdateManager(Activity activity, TokenStore tokenStore) {
        this.activity = activity;
        this.tokenStore = tokenStore;
        appContext = activity.getApplicationContext();
        // Keys used here are release (the saved JSON), last_checked, remind_after, deferred_build
        // and test_endpoint.
        prefs = appContext.getSharedPreferences("resq_updates", Context.MODE_PRIVATE);
        updatesDir = new File(appContext.getFilesDir(), "updates");
        updatesDir.mkdirs();
        apkFile = new File(updatesDir, "update.apk");
        partFile = new File(updatesDir, "update.part");
        // Debuggable integration builds may use a test endpoint.
        testMode = (appContext.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && appContext.getPackageName().endsWith(".integration");
        // A saved release is kept only if it still validates and is newer than the installed
        // build. Otherwise both files and the saved JSON are removed, so a stale package is never
        // offered.
        try {
            final String savedJson = prefs.getString("release", null);
            final JSONObject saved = savedJson != null
                    ? new JSONObject(savedJson)
                    : null;
            // Example: a saved build 120 with installed build 120 fails the newer-than test, so
            // everything is discarded because installing it would not be an upgrade.
            if (saved == null || !isValidRelease(saved) || saved.getLong("build")
                    <= versionCodeOf(installedPackageInfo())) {
                apkFile.delete();
                partFile.delete();
                prefs.edit().remove("release").apply();
                // A positive last_checked means a check has already run, so the installed version
                // is reported as current. Without one, state stays idle.
                if (prefs.getLong("last_checked", 0L) > 0L) {
                    state = "current";
                    message = "You have the latest checked version.";
                }
                return;
            }
            release = saved;
            // A partial file longer than the release's byte count cannot belong to that release,
            // so it is dropped before refreshState reads file lengths.
            if (partFile.length() > saved.getLong("bytes")) partFile.delete();
            refreshState();
        } catch (Exception ignored) {
            apkFile.delete();
            partFile.delete();
            prefs.edit().remove("release").apply();
        }
    }

    /**
     * From Android P, the long version code is used, which also carries the major part. Older
     * platforms only have the int versionCode.
     */
    public static long versionCodeOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns one joined SHA-256 string per signing certificate, collected into a set. A missing
     * signing record gives the empty set, which never equals the one-element expected set.
     */
    public static Set<String> signerDigests(PackageInfo info) {
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final SigningInfo signingInfo = info.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                signatures = info.signatures;
            }
            if (signatures == null) return NoItemsSet.INSTANCE;
            ArrayList<String> out = new ArrayList<>(signatures.length);
            for (Signature signature : signatures) {
                final byte[] certificateDigest = MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray());
                // Joins the digest bytes into one string.
                out.add(ArrayUtils.joinToString(certificateDigest, "", new ByteFormatter()));
            }
            // Duplicates collapse and order is dropped, so signer comparisons are by membership
            // only.
            return CollectionUtils.toSet(out);
        } catch (Throwable error) {
            // Any failure, including a missing SHA-256 algorithm, propagates unchecked.
            throw rethrow(error);
        }
    }

    public boolean isBusy() {
        // A ready, error, paused or idle state does not count as busy, so only the three active
        // phases block a new download.
        return Lists.fromArray(new String[]{"checking", "downloading", "verifying"})
                .contains(state);
    }

    public boolean hasTrustedSignature() {
        // Two conditions must both hold: the running package has the fixed production name or test
        // mode is on, and the installed signer set is exactly the single expected digest. A second
        // signer makes the sets differ.
        return (ObjectUtils.equal(appContext.getPackageName(), "com.example.acme_gateway")
                || testMode)
                && signerDigests(installedPackageInfo())
                .equals(Hashes.setOf(getExpectedCertificateHash()));
    }

    public void onError(Exception error) {
        state = "error";
        // An IllegalStateException carries user-facing text, such as the "Update paused." thrown
        // while hashing. Every other exception is shown as a network interruption.
        if (error instanceof IllegalStateException) {
            final String errorMessage = error.getMessage();
            message = errorMessage != null ? errorMessage : "Update unavailable.";
        } else {
            message = "Connection interrupted. Check internet access and retry. Saved download progress will be reused.";
        }
    }

    public String getEndpoint() {
        // A test_endpoint preference is honoured only in test mode. Otherwise the fixed URL is
        // used.
        return testMode
                ? prefs.getString("test_endpoint",
                "https://acme.example/app-update.php?app=gateway")
                : "https://acme.example/app-update.php?app=gateway";
    }

    public String getExpectedCertificateHash() {
        // With a test endpoint, the running build's own first signer digest is expected, so
        // packages signed like it pass. Otherwise a fixed 64-hex-digit digest is expected.
        if (testMode && prefs.contains("test_endpoint")) {
            return (String) CollectionUtils.first(signerDigests(installedPackageInfo()));
        }
        return "3881c7d035c51bc0889321818d4ba2e81ccdcb9a017a98929de51f6f90f21006";
    }

    public PackageInfo installedPackageInfo() {
        try {
            // Signing data is requested in the form each platform level provides, so signerDigests
            // can read it. A lookup failure propagates unchecked.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public HttpURLConnection openConnection(
            String url, long offset, String validator) throws IOException {
        // Returns a connection whose response code has already been read and accepted. A refusal
        // throws an IllegalStateException with the message to show, and I/O errors while
        // connecting throw as they are; the null returns after them are never reached.
        if (paused) {
            Logger2.showMessage("Update paused. Reopen the app to continue.");
            return null;
        }
        final String token;
        // A bearer token is required unless test mode has a test endpoint, in which case requests
        // carry no Authorization header.
        if (!testMode || !prefs.contains("test_endpoint")) {
            token = tokenStore.getToken();
            if (token == null) {
                Logger2.showMessage(
                        "Connect Gateway to your Barangay before checking for updates.");
                return null;
            }
        } else {
            token = null;
        }
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx response ends in the generic server-unavailable
        // message.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        // Identity encoding keeps the transferred bytes equal to file bytes, so Range offsets line
        // up with the partial file's length.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Accept",
                "application/json, application/vnd.android.package-archive");
        if (token != null) conn.setRequestProperty(
                "Authorization", "Bearer " + token);
        // Example: with 1048576 bytes saved, the request asks for bytes=1048576- and quotes the
        // validator. A server whose copy no longer matches answers 200 with the whole body instead
        // of 206.
        if (offset > 0L) {
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
            conn.setRequestProperty("If-Range", '"' + validator + '"');
        }
        // Stored before the blocking response-code call, so the pending request is reachable from
        // other threads while it waits.
        connection = conn;
        final int code;
        try {
            code = conn.getResponseCode();
        } catch (Exception error) {
            conn.disconnect();
            connection = null;
            throw error;
        }
        // A 206 is accepted only for a ranged request. A 200 is returned whether or not a range
        // was asked for, so the caller distinguishes a restart from a resume by the code.
        if (code == HttpURLConnection.HTTP_OK
                || offset > 0L && code == HttpURLConnection.HTTP_PARTIAL) {
            return conn;
        }
        conn.disconnect();
        connection = null;
        // 401 and 409 get their own messages. Any other code, such as 503, is placed inside the
        // generic unavailable text.
        Logger2.showError(code == 401
                ? "Gateway access is unavailable. Check enrollment with your Barangay administrator."
                : code == 409
                        ? "A newer package was published. Check for updates again."
                        : StringTemplates.surround("Update server unavailable (", "). Try again later.", code));
        return null;
    }

    /**
     * Checks run in priority order: an unexpected signer blocks everything, then a full-size
     * update.apk means ready, then a non-empty part file means paused, and otherwise a download is
     * available. Example: with a release of 5000 bytes, a 5000-byte update.apk gives ready, while
     * 4000 bytes in update.part and no full apk gives paused.
     */
    public void refreshState() {
        downloadedBytes = partFile.length();
        if (!hasTrustedSignature()) {
            state = "incompatible";
            message = "This installation uses a development signing key. Ask your developer for a compatible update; do not uninstall or clear app data.";
        } else if (apkFile.isFile()
                && release != null && apkFile.length() == release.optLong("bytes")) {
            state = "ready";
            message = "Update downloaded. We will verify it again before installation.";
        } else if (downloadedBytes > 0L) {
            state = "paused";
            message = "Your partial download is saved. Resume when connected.";
        } else {
            state = "available";
            message = "A new Acme version is ready to download.";
        }
    }

    public Map<String, Object> getStatus() {
        // Builds a fresh map on each call. canDownload needs a known release, the expected signer,
        // no active phase and no finished download.
        return MapUtils.mapOf(
                new Pair<>("state", state),
                new Pair<>("message", message),
                new Pair<>("downloaded", downloadedBytes),
                new Pair<>("bytes", release == null ? null : release.optLong("bytes")),
                new Pair<>("version", release == null ? null : release.optString("version")),
                new Pair<>("build", release == null ? null : release.optLong("build")),
                new Pair<>("notes", release == null ? null : release.optString("notes")),
                new Pair<>("installedVersion", installedPackageInfo().versionName),
                new Pair<>("installedBuild", versionCodeOf(installedPackageInfo())),
                new Pair<>("lastChecked", prefs.getLong("last_checked", 0L)),
                new Pair<>("remindAfter", prefs.getLong("remind_after", 0L)),
                new Pair<>("deferredBuild", prefs.getLong("deferred_build", 0L)),
                new Pair<>("canDownload", release != null && hasTrustedSignature()
                        && !isBusy() && !"ready".equals(state)));
    }

    /**
     * Every check must pass: the app tag; the package name (the running package when test mode has
     * a test endpoint); a build of 1 to Integer.MAX_VALUE, so it fits an int version code; a size
     * of 1 to 250,000,000 bytes; a 64-digit lowercase hex sha256; the expected certificate digest;
     * and a version string of 1 to 40 characters.
     */
    public boolean isValidRelease(JSONObject json) {
        final Pattern digest = Pattern.compile("^[a-f0-9]{64}$");
        // optLong returns 0 for a missing or non-numeric field, so the lower bounds also reject
        // absent build and size values. min_sdk defaults to Integer.MAX_VALUE, so a release
        // without it fails the device check.
        return "gateway".equals(json.optString("app"))
                && (!testMode || !prefs.contains(
                        "test_endpoint")
                        ? "com.example.acme_gateway"
                        : appContext.getPackageName())
                        .equals(json.optString("package"))
                && json.optLong("build") >= 1
                && json.optLong("build") <= Integer.MAX_VALUE
                && json.optLong("bytes") >= 1
                && json.optLong("bytes") <= 250_000_000L
                && digest.matcher(json.optString("sha256")).matches()
                && getExpectedCertificateHash().equals(
                        json.optString("certificate_sha256"))
                && json.optInt("min_sdk", Integer.MAX_VALUE) >= 1
                && Build.VERSION.SDK_INT >= json.optInt("min_sdk", Integer.MAX_VALUE)
                && !json.optString("version").isEmpty()
                && json.optString("version").length() <= 40;
    }

    /**
     * Checks run cheapest first: size, then a streamed SHA-256 of the whole file, then the
     * archive's package name and version code, then its signers against the expected digest, and
     * finally against the installed signers. A failed check or a pause throws an
     * IllegalStateException with the message to show.
     */
    public void verifyDownload(File file, JSONObject json)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (file.length() != json.getLong("bytes")) {
            Logger2.showMessage("Incomplete download. Resume the update.");
            return;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            // Reads in 64 KiB blocks and checks paused before each one. A 100,000,000-byte file
            // takes 1526 reads, and a pause stops it within one block.
            for (byte[] buffer = new byte[65536]; ; ) {
                if (paused) {
                    throw new IllegalStateException("Update paused.");
                }
                int read = input.read(buffer);
                if (read < 0) break;
                digest.update(buffer, 0, read);
            }
        }
        // The computed digest is compared as an exact string with the release's sha256, which
        // isValidRelease limits to lowercase hex.
        if (!ArrayUtils.joinToString(digest.digest(), "", new ByteFormatter())
                .equals(json.getString("sha256"))) {
            Logger2.showMessage(
                    "Package verification failed. Download the update again.");
            return;
        }

        // Uses the same signing flag as installedPackageInfo, so both signer sets come from
        // comparable data. A null result means the file is not a readable package.
        final PackageInfo packageInfo = appContext.getPackageManager()
                .getPackageArchiveInfo(file.getPath(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            Logger2.showMessage("Invalid Android package.");
            return;
        }
        // Example: with installed build 41 and release build 42, the file passes only if it
        // reports 42 itself. A file reporting 41 or 43 is refused.
        if (!appContext.getPackageName().equals(
                packageInfo.packageName)
                || versionCodeOf(packageInfo) != json.getLong("build")
                || versionCodeOf(packageInfo) <= versionCodeOf(installedPackageInfo())) {
            Logger2.showMessage("This package does not match this app or is not newer.");
            return;
        }
        if (!signerDigests(
                packageInfo).equals(Hashes.setOf(getExpectedCertificateHash()))) {
            Logger2.showMessage("The package signature is not trusted.");
            return;
        }
        // The installed signers are compared as well, because Android refuses an update whose
        // signer differs from the installed app's.
        final Set<String> installed = signerDigests(installedPackageInfo());
        if (!installed.equals(signerDigests(packageInfo))) {
            Logger2.showMessage(
                    "This installation uses a different signing key. Your existing data has not been changed.");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable leave without a throws clause. The
        // RuntimeException return type lets callers write throw rethrow(e), so the compiler sees
        // the branch end.
        throw (T) thrown;
    }
}
