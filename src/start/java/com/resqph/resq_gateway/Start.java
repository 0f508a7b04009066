/*
 * The program's start under Robolectric, the host here. It builds MainActivity as Android would and
 * plays the Dart side: each line of standard input is a JSON method call
 * ({"method": ..., "arguments": {...}}) sent through the handler MainActivity gave the channel, and
 * each reply is printed as one JSON line when it arrives; $GATEWAY and $UPDATES in a line stand for
 * the endpoints of the stand-in servers it starts on 127.0.0.1 (printed first). Lines with "phone"
 * play the phone's part: {"phone":"answer","grant":true} answers the open permission prompt,
 * {"phone":"sms","sender":...,"body":...} delivers an incoming SMS on the one SIM, {"phone":"sent"}
 * reports the parts of the last SMS sent as sent, {"phone":"wait","seconds":N} lets time pass,
 * {"phone":"notifications"} prints the titles of the notifications shown, {"phone":"leave"} and
 * {"phone":"open"} leave the app and open it again. A line that fails prints why, and the next goes on.
 * Lines with "server" play the office: {"server":"advisory","title":...,"body":...} publishes an
 * alert, {"server":"slow","after":N} slows downloads after N bytes, {"server":"records"} prints what
 * the gateway server holds. The phone's network is connected and validated. The installed app's
 * signer and the release's, which Robolectric can't read from an APK, are the host's part too.
 */
package com.resqph.resq_gateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import devicekeystore.DeviceKeyStoreProvider;
import gatewayserver.GatewayServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import unnamed.MethodCall;
import unnamed.MethodResult;
import updateserver.UpdateServer;

public final class Start {
    public static final String ENROLLMENT_CODE = "0123456789abcdef0123456789abcdef0123456789abcdef";
    // The permissions refused so far, per app.
    private static final Map<Application, Set<String>> REFUSED = new WeakHashMap<>();

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    // Answers the open permission prompt as Android's prompt does, through the activity result.
    // Android shows the rationale after a first refusal of a permission, and no more after a second.
    public static void answerPrompt(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[prompt.requestedPermissions.length];
        if (grant) shadowOf(activity.getApplication()).grantPermissions(prompt.requestedPermissions);
        else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            Set<String> refused = REFUSED.computeIfAbsent(activity.getApplication(), app -> new HashSet<>());
            for (String permission : prompt.requestedPermissions) {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, refused.add(permission));
            }
        }
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    // The SMS-DELIVER PDUs of one SMS from an international number, body in UCS-2, at most 70
    // characters a part.
    public static Object[] deliverPdus(String sender, String body) {
        List<Object> parts = new ArrayList<>();
        for (int at = 0; at < body.length() || at == 0; at += 70) {
            parts.add(deliverPdu(sender, body.substring(at, Math.min(body.length(), at + 70))));
        }
        return parts.toArray();
    }

    public static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = sender.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        final List<String> replies = new ArrayList<>();
        ActivityController<MainActivity> app;
        MainActivity activity;
        ServiceController<GatewayRuntimeService> service;

        @Test
        public void run() throws Exception {
            DeviceKeyStoreProvider.install();
            GatewayServer gateway = new GatewayServer(ENROLLMENT_CODE);
            ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
            app = Robolectric.buildActivity(MainActivity.class).setup();
            activity = app.get();
            ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities connected = ShadowNetworkCapabilities.newInstance();
            shadowOf(connected).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connected).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), connected);
            shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                    ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                            .setId(1).setSimSlotIndex(0).setCarrierName("Test Carrier").buildSubscriptionInfo());
            PackageManager pm = activity.getPackageManager();
            SigningInfo signer = Shadow.newInstanceOf(SigningInfo.class);
            ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(new Signature[]{new Signature(new byte[]{1})});
            shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signer;
            File apk = UpdateServer.buildApk(Files.createTempDirectory("release").toFile(), activity.getPackageName(), 2, "1.1");
            PackageInfo release = pm.getPackageArchiveInfo(apk.getPath(), 0);
            release.signingInfo = signer;
            shadowOf(pm).setPackageArchiveInfo(new File(activity.getFilesDir(), "updates/update.apk").getPath(), release);
            UpdateServer updates = new UpdateServer(apk, release);
            System.out.println(new JSONObject().put("gateway", gateway.endpoint()).put("code", ENROLLMENT_CODE)
                    .put("updates", updates.endpoint()));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                try {
                    JSONObject input = new JSONObject(line.replace("$GATEWAY", gateway.endpoint())
                            .replace("$UPDATES", updates.endpoint()));
                    if (input.has("phone")) phone(input);
                    else if (input.optString("server").equals("slow")) updates.slowAfter = input.getInt("after");
                    else if (input.optString("server").equals("records")) System.out.println(new JSONObject()
                            .put("messages", new JSONArray(gateway.messages())).put("jobs", new JSONArray(gateway.jobs()))
                            .put("receipts", new JSONArray(gateway.receipts())));
                    else if (input.has("server")) gateway.publishAdvisory(input.getString("title"), input.getString("body"),
                            input.optString("severity", "urgent"), Duration.ofHours(6));
                    else call(input);
                } catch (Exception failure) {
                    System.out.println(new JSONObject().put("failed", line).put("why", String.valueOf(failure)));
                }
            }
            settle(2_000);
            gateway.stop();
            updates.stop();
        }

        // Sends one call and prints its reply, or says which prompt it waits for.
        private void call(JSONObject input) throws Exception {
            JSONObject arguments = input.optJSONObject("arguments");
            Map<String, Object> map = new HashMap<>();
            if (arguments != null) {
                arguments.keys().forEachRemaining(key -> map.put(key, arguments.isNull(key) ? null : arguments.opt(key)));
            }
            int before = replies.size();
            ShadowActivity shadow = shadowOf(activity);
            Object promptBefore = shadow.getLastRequestedPermission();
            activity.channelHandler.handleMethodCall(new MethodCall(input.getString("method"), map), new MethodResult() {
                public void success(Object result) { reply(JSONObject.wrap(result)); }
                public void error(String code, String message, Object details) {
                    reply(new JSONObject(Map.of("error", code, "message", String.valueOf(message))));
                }
                public void notImplemented() { reply(new JSONObject(Map.of("notImplemented", true))); }
            });
            long end = System.currentTimeMillis() + 60_000;
            while (replies.size() == before && System.currentTimeMillis() < end) {
                settle(20);
                ShadowActivity.PermissionsRequest prompt = shadow.getLastRequestedPermission();
                if (prompt != null && prompt != promptBefore) {
                    System.out.println(new JSONObject().put("prompt", prompt.requestCode)
                            .put("permissions", new JSONArray(prompt.requestedPermissions)));
                    return;
                }
            }
            System.out.flush();
        }

        private synchronized void reply(Object value) {
            replies.add(String.valueOf(value));
            System.out.println(value);
        }

        private void phone(JSONObject input) throws Exception {
            switch (input.getString("phone")) {
                case "answer":
                    answerPrompt(activity, input.optBoolean("grant", true));
                    break;
                case "sms": {
                    Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                            .putExtra("pdus", deliverPdus(input.getString("sender"), input.getString("body")))
                            .putExtra("format", "3gpp")
                            .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 1);
                    activity.sendBroadcast(sms);
                    settle(200);
                    System.out.println(new JSONObject().put("phone", "sms delivered"));
                    break;
                }
                case "notifications": {
                    JSONArray shown = new JSONArray();
                    for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                        shown.put(n.extras.getString(Notification.EXTRA_TITLE));
                    }
                    System.out.println(new JSONObject().put("notifications", shown));
                    break;
                }
                case "leave":
                    app.pause().stop();
                    break;
                case "open":
                    app.restart().resume();
                    break;
                case "wait":
                    // Time passes on the phone's clock without waiting here.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(input.getLong("seconds")));
                    break;
                case "sent": {
                    ShadowSmsManager.TextMultipartParams last = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                            .getLastSentMultipartTextMessageParams();
                    for (PendingIntent sent : last.getSentIntents()) sent.send(activity, Activity.RESULT_OK, null);
                    System.out.println(new JSONObject().put("phone", "sent reported").put("to", last.getDestinationAddress()));
                    break;
                }
            }
            settle(200);
        }

        // Lets the UI thread and the background executors run for a while, and runs the services
        // that the app starts and stops, as Android would.
        private void settle(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (activity != null) {
                    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
                    if (started != null && service == null) {
                        service = Robolectric.buildService(GatewayRuntimeService.class, started).create().startCommand(0, 1);
                    }
                    if (shadowOf(activity.getApplication()).getNextStoppedService() != null && service != null) {
                        service.destroy();
                        service = null;
                    }
                }
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
        }
    }
}
