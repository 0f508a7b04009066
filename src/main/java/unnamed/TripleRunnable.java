/*
 * The installation that updateInstall queues on the update executor. It verifies update.apk
 * against the release and hands it to Android's PackageInstaller in one session, whose status
 * broadcast opens Android's confirmation prompt. A failed check ends in onError. Replies with the
 * update status on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;

public final class TripleRunnable implements Runnable {
    public static final String INSTALL_STATUS = "com.resqph.resq_gateway.UPDATE_INSTALL_STATUS";

    public final UpdateManager updates;
    public final JSONObject release;
    public final MethodResult result;

    public TripleRunnable(UpdateManager updates, JSONObject release, MethodResult result) {
        this.updates = updates;
        this.release = release;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            updates.verifyDownload(updates.apkFile, release);
            install();
            updates.refreshState();
            updates.message = "Confirm the update in Android's installer.";
        } catch (Exception error) {
            updates.onError(error);
        }
        updates.activity.runOnUiThread(() -> result.success(updates.getStatus()));
    }

    private void install() throws IOException {
        final Activity activity = updates.activity;
        final PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        final int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (OutputStream output = session.openWrite(
                    "update.apk", 0L, updates.apkFile.length())) {
                Files.copy(updates.apkFile.toPath(), output);
                session.fsync(output);
            }
            // Each session has its own action, so a receiver answers only its own session.
            final String action = INSTALL_STATUS + "." + sessionId;
            activity.registerReceiver(new StatusReceiver(), new IntentFilter(action),
                    Context.RECEIVER_NOT_EXPORTED);
            final Intent status = new Intent(action).setPackage(activity.getPackageName());
            session.commit(PendingIntent.getBroadcast(activity, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                    .getIntentSender());
        }
    }

    /** Opens the installer's prompt when it asks the user, and goes away at the final status. */
    static final class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                context.startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
            } else {
                context.unregisterReceiver(this);
            }
        }
    }
}
