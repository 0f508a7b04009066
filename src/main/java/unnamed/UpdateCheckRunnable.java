/*
 * The update check that updateCheck queues on the update executor. It fetches the release
 * manifest, keeps it when it is valid and newer than the installed build, and replies with the
 * update status on the UI thread.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UpdateCheckRunnable implements Runnable {
    public final UpdateManager updates;
    public final MethodResult result;

    public UpdateCheckRunnable(UpdateManager updates, MethodResult result) {
        this.updates = updates;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            check();
        } catch (Exception error) {
            updates.onError(error);
        }
        updates.activity.runOnUiThread(() -> result.success(updates.getStatus()));
    }

    private void check() throws Exception {
        final HttpURLConnection conn = updates.openConnection(updates.getEndpoint(), 0L, null);
        final JSONObject json;
        try (InputStream input = conn.getInputStream()) {
            json = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
            updates.connection = null;
        }
        final SharedPreferences.Editor editor = updates.prefs.edit()
                .putLong("last_checked", System.currentTimeMillis());
        final boolean offered = updates.isValidRelease(json) && json.getLong("build")
                > UpdateManager.versionCodeOf(updates.installedPackageInfo());
        // Files of another release (another sha256), or of none, are never reused.
        final JSONObject known = updates.release;
        if (!offered || known == null
                || !known.optString("sha256").equals(json.optString("sha256"))) {
            updates.apkFile.delete();
            updates.partFile.delete();
        }
        if (!offered) {
            editor.remove("release").apply();
            updates.release = null;
            updates.downloadedBytes = 0L;
            updates.state = "current";
            updates.message = "You have the latest checked version.";
            return;
        }
        editor.putString("release", json.toString()).apply();
        updates.release = json;
        updates.refreshState();
    }
}
