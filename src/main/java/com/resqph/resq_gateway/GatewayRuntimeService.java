/*
 * The foreground service of background mode: it shows an ongoing notification and checks the SMS
 * exchange every 15 seconds while background mode is active, so server reply jobs are sent without
 * the screen open. background_running in the gateway preferences says whether it runs.
 */
package com.resqph.resq_gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.BackgroundMode;
import unnamed.SmsGatewayClient;

public class GatewayRuntimeService extends Service {
    public static final String CHANNEL = "resq_gateway_background";
    public ScheduledExecutorService checks;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Gateway background mode", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Gateway is running")
                .setContentText("Checking the reply queue every 15 seconds.")
                .setOngoing(true)
                .build();
        startForeground(1, notification);
        getSharedPreferences("resq_gateway", Context.MODE_PRIVATE).edit().putBoolean("background_running", true).commit();
        checks = Executors.newSingleThreadScheduledExecutor();
        checks.scheduleWithFixedDelay(this::checkExchange, 0, 15, TimeUnit.SECONDS);
    }

    // One exchange check; a failure is left for the next one.
    public void checkExchange() {
        if (!BackgroundMode.active) {
            stopSelf();
            return;
        }
        try {
            SmsGatewayClient.syncSmsExchange(getApplicationContext(), false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        checks.shutdownNow();
        getSharedPreferences("resq_gateway", Context.MODE_PRIVATE).edit().putBoolean("background_running", false).commit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
