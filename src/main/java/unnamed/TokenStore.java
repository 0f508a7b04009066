/*
 * The update server's bearer token: the enrolled device's key, or null when not enrolled.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public final class TokenStore {
    public final Context context;

    public TokenStore(Context context) {
        this.context = context;
    }

    public String getToken() {
        EnrollmentStore store = new EnrollmentStore(context);
        if (!store.isEnrolled()) return null;
        try {
            JSONObject record = store.load();
            return record == null ? null : record.optString("device_key", null);
        } catch (Exception e) {
            return null;
        }
    }
}
