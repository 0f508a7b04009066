/*
 * Permission status and prompts for the screens. Each kind names the manifest permissions it needs;
 * a kind is granted when all are, blocked when one was asked before and Android no longer shows
 * its prompt, and denied otherwise. The preferences remember which permissions were ever asked.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PermissionsBridge {
    public final Activity activity;
    public final SharedPreferences prefs;
    // The permissionsRequest call waiting for the answer to prompt 7310.
    public MethodResult pendingResult;

    public PermissionsBridge(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("resq_permissions", Context.MODE_PRIVATE);
    }

    public static Map<String, String[]> permissionGroups() {
        Map<String, String[]> groups = new LinkedHashMap<>();
        groups.put("sms", new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS});
        groups.put("phone", new String[]{Manifest.permission.READ_PHONE_STATE});
        groups.put("notifications", new String[]{Manifest.permission.POST_NOTIFICATIONS});
        groups.put("location", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        groups.put("camera", new String[]{Manifest.permission.CAMERA});
        return groups;
    }

    public Map<String, String> status() {
        Map<String, String> status = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> group : permissionGroups().entrySet()) {
            String state = "granted";
            for (String permission : group.getValue()) {
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
                if (prefs.getBoolean(permission, false) && !activity.shouldShowRequestPermissionRationale(permission)) {
                    state = "blocked";
                    break;
                }
                state = "denied";
            }
            status.put(group.getKey(), state);
        }
        return status;
    }

    // Answers the waiting request with the status after the user's choice.
    public void onPermissionsResult() {
        MethodResult result = pendingResult;
        pendingResult = null;
        if (result != null) result.success(status());
    }
}
