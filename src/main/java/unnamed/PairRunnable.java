/*
 * The download that updateDownload queues on the update executor. It fetches the release's
 * package into update.part, resuming from the part's length with a Range request that quotes the
 * release sha256, and renames a complete part to update.apk. A cancel leaves the part "paused".
 * updateDownload has already replied; the screen follows progress through updateStatus.
 */
package unnamed;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class PairRunnable implements Runnable {
    public final UpdateManager updates;
    public final JSONObject release;

    public PairRunnable(UpdateManager updates, JSONObject release) {
        this.updates = updates;
        this.release = release;
    }

    @Override
    public void run() {
        try {
            download();
        } catch (Exception error) {
            // updateCancel disconnects the request, so a cancelled read ends here.
            if (updates.updateCancelled) {
                pause();
            } else {
                updates.onError(error);
            }
        }
    }

    private void download() throws Exception {
        final String url = Uri.parse(updates.getEndpoint()).buildUpon()
                .appendQueryParameter("build", String.valueOf(release.getLong("build")))
                .toString();
        final HttpURLConnection conn = updates.openConnection(
                url, updates.partFile.length(), release.getString("sha256"));
        // 206 continues the part; 200 (a fresh or a no longer matching download) restarts it.
        final boolean resume = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        updates.downloadedBytes = resume ? updates.partFile.length() : 0L;
        try (InputStream input = conn.getInputStream();
             OutputStream output = new FileOutputStream(updates.partFile, resume)) {
            final byte[] buffer = new byte[65536];
            for (int read; !updates.updateCancelled && (read = input.read(buffer)) >= 0; ) {
                output.write(buffer, 0, read);
                updates.downloadedBytes += read;
            }
        } finally {
            conn.disconnect();
            updates.connection = null;
        }
        if (updates.updateCancelled) {
            pause();
            return;
        }
        final long bytes = release.getLong("bytes");
        if (updates.partFile.length() > bytes) {
            updates.partFile.delete();
            Logger2.showMessage("Package verification failed. Download the update again.");
        }
        if (updates.partFile.length() == bytes && !updates.partFile.renameTo(updates.apkFile)) {
            throw new IOException("Cannot rename " + updates.partFile);
        }
        updates.refreshState();
    }

    private void pause() {
        updates.downloadedBytes = updates.partFile.length();
        updates.state = "paused";
        updates.message = "Download paused. Your partial download is saved.";
    }
}
