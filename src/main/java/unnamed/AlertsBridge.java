/*
 * Holds the alertsEnable call that waits for the notification prompt (request 701) and answers it
 * when the user has chosen: alerts are enabled when notifications are now allowed.
 */
package unnamed;

import android.app.Activity;

public final class AlertsBridge {
    public final Activity activity;
    public MethodResult pendingResult;

    public AlertsBridge(Activity activity) {
        this.activity = activity;
    }

    public void onPermissionResult() {
        MethodResult result = pendingResult;
        pendingResult = null;
        if (result == null) return;
        if (AlertMonitor.canNotify(activity)) {
            AlertMonitor.enable(activity);
            result.success(true);
        } else {
            result.success(false);
        }
    }
}
