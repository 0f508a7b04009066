/*
 * Receives the SENT and DELIVERED broadcasts that SmsOutboxSender.createSentIntent builds and records
 * the part's result in the outbox journal: a sent report by its result code, a delivery report by
 * the status in its PDU. Work is then scheduled so that the next exchange reports the change.
 */
package com.resqph.resq_gateway;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import unnamed.MessageDatabase;
import unnamed.SmsGatewayClient;

public class SmsResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean delivered = "com.resqph.SMS_DELIVERED".equals(intent.getAction());
        boolean ok;
        if (delivered) {
            byte[] pdu = intent.getByteArrayExtra("pdu");
            SmsMessage report = pdu == null ? null : SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
            // Status values below 0x20 mean the message was delivered.
            ok = report != null && report.getStatus() < 0x20;
        } else {
            ok = getResultCode() == Activity.RESULT_OK;
        }
        try {
            synchronized (SmsGatewayClient.lock) {
                try (MessageDatabase outbox = new MessageDatabase(context, "resq_sms_outbox.db", null, 1, 1)) {
                    outbox.recordPartStatus(intent.getLongExtra("job", -1L), intent.getIntExtra("part", -1), delivered, ok);
                }
            }
        } catch (Exception ignored) {
            // A malformed report changes nothing.
        }
        SmsGatewayClient.scheduleWork(context);
    }
}
