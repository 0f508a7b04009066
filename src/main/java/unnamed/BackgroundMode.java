/*
 * Background mode: while active, GatewayRuntimeService keeps checking the SMS exchange. start saves
 * the choice and starts the foreground service; a refusal by Android propagates to the caller.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.resqph.resq_gateway.GatewayRuntimeService;

public abstract class BackgroundMode {
    public static volatile boolean active;

    public static void start(Activity activity) {
        activity.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE).edit()
                .putBoolean("background_enabled", true).commit();
        active = true;
        activity.startForegroundService(new Intent(activity, GatewayRuntimeService.class));
    }
}
