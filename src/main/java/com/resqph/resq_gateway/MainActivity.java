/*
 * The gateway's only activity. It holds the bridges and the update manager behind lazy holders, the
 * executors that background calls run on, and the one method result that waits for a permission
 * prompt; onCreate hands the channel its handler, a CallbackRouter with this activity as target.
 * onRequestPermissionsResult answers the call that opened the prompt, once, on the UI thread.
 */
package com.resqph.resq_gateway;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import unnamed.AlertsBridge;
import unnamed.BackgroundMode;
import unnamed.CallbackRouter;
import unnamed.MethodHandler;
import unnamed.MethodResult;
import unnamed.PermissionsBridge;
import unnamed.SimSelector;
import unnamed.SmsGatewayClient;
import unnamed.TokenStore;
import unnamed.UpdateManager;

public class MainActivity extends Activity {
    // The request code of a call that opened no prompt.
    public static final int NO_REQUEST = -1;

    public final Lazy<PermissionsBridge> permissionsBridge = LazyKt.lazy(() -> new PermissionsBridge(this));
    public final Lazy<UpdateManager> updateManager = LazyKt.lazy(() -> new UpdateManager(this, new TokenStore(this)));
    public final Lazy<AlertsBridge> alertsBridge = LazyKt.lazy(() -> new AlertsBridge(this));
    // Local work (database, status); the I/O executor serialises server calls.
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    // The call waiting for the answer to prompt 502, 503, 504 or 505.
    public MethodResult pendingResult;
    // The handler given to the method channel that the screens call.
    public MethodHandler channelHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelHandler = new CallbackRouter(0, this);
    }

    // An update waits while the app is left and goes on when it is opened again.
    @Override
    protected void onStart() {
        super.onStart();
        updateManager.getValue().paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateManager.getValue().paused = true;
    }

    public SharedPreferences getPrefs() {
        return getSharedPreferences("resq_gateway", Context.MODE_PRIVATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7310) {
            permissionsBridge.getValue().onPermissionsResult();
            return;
        }
        if (requestCode == 701) {
            alertsBridge.getValue().onPermissionResult();
            return;
        }
        MethodResult result = pendingResult;
        pendingResult = null;
        if (result == null) return;
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 502:
            case 503:
                if (!granted) break;
                getPrefs().edit().putBoolean(requestCode == 502 ? "enabled" : "outgoing_enabled", true).commit();
                SmsGatewayClient.scheduleWork(getApplicationContext());
                result.success(true);
                return;
            case 504:
                // Without the permission the list is empty.
                result.success(SimSelector.listSims(this));
                return;
            case 505:
                if (!granted) break;
                try {
                    BackgroundMode.start(this);
                    result.success(true);
                } catch (Exception exception) {
                    result.error("BACKGROUND", "Background mode could not start. Keep Gateway open and try again.", null);
                }
                return;
            default:
                pendingResult = result;
                return;
        }
        result.success(false);
    }
}
