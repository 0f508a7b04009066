/*
 * Captures incoming SMS while capture is enabled: each message is stored as a queued, non-simulated
 * row with the SIM it came on, and work is scheduled to upload it. Unless capture_all_sms is on,
 * only messages from Philippine mobile numbers (+639 and nine digits, the numbers replies can go
 * to) are kept.
 */
package com.resqph.resq_gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import java.util.regex.Pattern;

import unnamed.MessageDatabase;
import unnamed.SmsGatewayClient;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return;
        String sender = parts[0].getDisplayOriginatingAddress();
        if (sender == null) return;
        if (!prefs.getBoolean("capture_all_sms", false) && !Pattern.matches("\\+639\\d{9}", sender)) return;
        // The parts of one multipart message arrive together and are joined in order.
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) body.append(part.getDisplayMessageBody());
        int subscription = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
        synchronized (SmsGatewayClient.lock) {
            try (MessageDatabase db = new MessageDatabase(context, "resq_gateway.db", null, 3, 0)) {
                db.insertMessage(sender, body.toString(), System.currentTimeMillis(), subscription, false);
            }
        }
        SmsGatewayClient.scheduleWork(context);
    }
}
