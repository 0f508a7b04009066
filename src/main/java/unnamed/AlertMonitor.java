/*
 * Emergency alerts of one office, kept in the "resq_alerts" preferences: the configured office
 * (code, id, name), the enabled flag, the office's current advisories as the server last sent them
 * and the revision up to which each advisory was acknowledged. An advisory is pending while it has
 * not expired and its revision is above the acknowledged one. poll fetches the office's advisories
 * (POST {"action": "alerts", "code", "office_id"}, reply {"ok", "office_id", "server_time",
 * "advisories"}) and posts one notification for each advisory that became pending.
 */
package unnamed;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.resqph.resq_gateway.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlertMonitor {
    static final String CHANNEL = "resq_alerts";
    static final String TAG = "resq_alert";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("resq_alerts", Context.MODE_PRIVATE);
    }

    /** A different office (code or id) drops the advisories and acknowledgements kept so far. */
    public static synchronized void configure(Context ctx, String code, long officeId, String name) {
        var prefs = prefs(ctx);
        var edit = prefs.edit();
        if (prefs.getLong("office_id", 0L) != officeId || !code.equals(prefs.getString("code", ""))) {
            edit.remove("advisories").remove("acknowledged").remove("server_time");
        }
        edit.putString("code", code).putLong("office_id", officeId).putString("office_name", name).commit();
    }

    /**
     * Keeps the advisories of a reply for the configured office (others are ignored); with notify,
     * alerts enabled and notifications allowed, notifies each advisory that was not pending before.
     */
    public static synchronized void ingest(Context ctx, String code, JSONObject body, boolean notify)
            throws JSONException {
        var prefs = prefs(ctx);
        var officeId = prefs.getLong("office_id", 0L);
        if (officeId <= 0L || body.optLong("office_id") != officeId || !code.equals(prefs.getString("code", ""))) {
            return;
        }
        var before = new HashSet<String>();
        var old = pending(prefs);
        for (var i = 0; i < old.length(); i++) {
            before.add(key(old.getJSONObject(i)));
        }
        prefs.edit()
                .putString("advisories", body.getJSONArray("advisories").toString())
                .putString("server_time", body.optString("server_time"))
                .commit();
        if (!notify || !prefs.getBoolean("enabled", false) || !canNotify(ctx)) {
            return;
        }
        var now = pending(prefs);
        for (var i = 0; i < now.length(); i++) {
            if (!before.contains(key(now.getJSONObject(i)))) {
                post(ctx, now.getJSONObject(i));
            }
        }
    }

    public static synchronized Map status(Context ctx) throws JSONException {
        var prefs = prefs(ctx);
        return MapUtils.mapOf(new Pair[]{
                new Pair("configured", prefs.getLong("office_id", 0L) > 0L),
                new Pair("office_id", prefs.getLong("office_id", 0L)),
                new Pair("office_name", prefs.getString("office_name", "")),
                new Pair("enabled", prefs.getBoolean("enabled", false)),
                new Pair("notifications", canNotify(ctx)),
                new Pair("server_time", prefs.getString("server_time", "")),
                new Pair("pending", pending(prefs).toString())});
    }

    /** Acknowledges an advisory up to the given revision and removes its notification. */
    public static synchronized void acknowledge(Context ctx, long id, long revision) throws JSONException {
        var prefs = prefs(ctx);
        var acked = new JSONObject(prefs.getString("acknowledged", "{}"));
        acked.put(String.valueOf(id), Math.max(revision, acked.optLong(String.valueOf(id))));
        prefs.edit().putString("acknowledged", acked.toString()).commit();
        ctx.getSystemService(NotificationManager.class).cancel(TAG, (int) id);
    }

    public static synchronized void enable(Context ctx) {
        prefs(ctx).edit().putBoolean("enabled", true).commit();
    }

    public static synchronized void disable(Context ctx) {
        prefs(ctx).edit().putBoolean("enabled", false).commit();
    }

    public static boolean canNotify(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                && ctx.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Fetches the configured office's advisories and ingests them with notify. Does nothing while
     * no office is configured or alerts are off. Integration builds use the stored test endpoint.
     */
    public static void poll(Context ctx) throws Exception {
        var prefs = prefs(ctx);
        var officeId = prefs.getLong("office_id", 0L);
        if (officeId <= 0L || !prefs.getBoolean("enabled", false)) {
            return;
        }
        var endpoint = "https://www.relay-platform.example/alerts.php";
        var testEndpoint = prefs.getString("test_endpoint", "");
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && ctx.getPackageName().endsWith(".integration") && !testEndpoint.isEmpty()) {
            endpoint = testEndpoint;
        }
        var code = prefs.getString("code", "");
        var body = SmsGatewayClient.postRequest(ctx, endpoint,
                new JSONObject().put("action", "alerts").put("code", code).put("office_id", officeId), null);
        ingest(ctx, code, body, true);
    }

    // The stored advisories that have not expired and are not acknowledged at their revision.
    private static JSONArray pending(SharedPreferences prefs) throws JSONException {
        var advisories = new JSONArray(prefs.getString("advisories", "[]"));
        var acked = new JSONObject(prefs.getString("acknowledged", "{}"));
        var format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        var pending = new JSONArray();
        for (var i = 0; i < advisories.length(); i++) {
            var advisory = advisories.getJSONObject(i);
            boolean expired;
            try {
                expired = format.parse(advisory.getString("expires_at")).getTime() <= System.currentTimeMillis();
            } catch (ParseException e) {
                expired = true;
            }
            if (!expired && advisory.getLong("revision") > acked.optLong(String.valueOf(advisory.getLong("id")))) {
                pending.put(advisory);
            }
        }
        return pending;
    }

    private static String key(JSONObject advisory) throws JSONException {
        return advisory.getLong("id") + ":" + advisory.getLong("revision");
    }

    private static void post(Context ctx, JSONObject advisory) throws JSONException {
        var manager = ctx.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Emergency alerts", NotificationManager.IMPORTANCE_HIGH));
        var open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(advisory.optString("title"))
                .setContentText(advisory.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(advisory.optString("body")))
                .setSubText(advisory.optString("office_name"))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        manager.notify(TAG, (int) advisory.getLong("id"), notification);
    }
}
