/*
 * Sends queued SMS jobs given as a JSON array and records each job in a local outbox database, so
 * a job is handled only once. sendPendingSms opens the outbox, skips known job ids and records
 * expired jobs as failed. It stops the whole walk when canSendSms says sending is off, then
 * validates the recipient and body and picks a subscription from route_subscription or from the
 * source message's SIM. It splits the body, records the job with its part count and sends it with
 * per-part sent and delivered PendingIntents built by createSentIntent. The outbox is closed on
 * every exit path, with any thrown error passed to closeFinally.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.resqph.resq_gateway.SmsResultReceiver;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SmsOutboxSender {

    /**
     * Walks a JSON array of outbox jobs and tries to send each via the system
     * SmsManager. Per-part PendingIntents are wired to [SmsResultReceiver].
     *
     * Jobs already in the local outbox are skipped.
     */
    public static void sendPendingSms(final Context context, final JSONArray jobs) throws IOException, ParseException, JSONException {
        // The outbox stays open for the whole walk; the normal end and the catch block below both
        // close it.
        final MessageDatabase outbox = new MessageDatabase(context, "resq_sms_outbox.db", null, 1, 1);
        try {
            int j = 0;
            for (int length = jobs.length(); j < length; ++j) {
                final JSONObject job = jobs.getJSONObject(j);
                // A job without a numeric id makes getLong throw JSONException, which ends the
                // walk for all remaining jobs.
                final long id = job.getLong("id");
                // Skip if already in local outbox.
                if (!outbox.hasJob(id)) {
                    // Reject jobs whose expires_at has already passed — mark failed immediately.
                    final boolean expired;
                    // expires_at must have the form year-month-day hour:minute:second and is read
                    // as UTC; a value that doesn't parse throws ParseException and ends the walk.
                    final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    final Date exp = fmt.parse(job.getString("expires_at"));
                    expired = exp.getTime() < System.currentTimeMillis();
                    if (expired) {
                        // The expired job is recorded with a part count of 1, and part 0 is marked
                        // failed; if the insert returns false, no status is written, and the job
                        // is skipped either way.
                        if (outbox.insertJob(job, 1)) {
                            outbox.recordPartStatus(id, 0, false, false);
                        }
                        continue;
                    }
                    // Stop if sending isn't possible right now.
                    // The job is not inserted, so it remains pending for a future attempt.
                    if (!SmsOutboxSender.canSendSms(context)) { break; }

                    final String normalizedRecipient = job.getString("recipient");
                    final Pattern pattern = Pattern.compile("\\+639\\d{9}");
                    // The recipient must be "+639" followed by exactly nine digits (13
                    // characters), and the body may have at most 960 characters; otherwise the
                    // thrown exception ends the walk for every remaining job, not just this one.
                    if (!pattern.matcher(normalizedRecipient).matches() ||
                            job.getString("body").length() > 160 * 6) { throw new IllegalArgumentException("Failed requirement."); }

                    // Pick SIM: use route_subscription when it is given and that SIM is still listed;
                    // without it, resolve the SIM from the source message's subscription.
                    final SQLiteOpenHelper gatewayDatabase = new MessageDatabase(context, "resq_gateway.db", null, 3, 0);
                    // subId stays -1 unless a SIM is chosen; -1 fails isValidSubscriptionId below,
                    // so the job is neither recorded nor sent and stays pending.
                    int subId = -1;
                    int sourceSubId;
                    try {
                        final String sourceLocalId = job.getString("source_local_id");
                        // Looks up the subscription that received the source message, ignoring
                        // simulated rows; sourceSubId is -1 when no row matches.
                        final Cursor query = gatewayDatabase.getReadableDatabase()
                                .rawQuery("SELECT subscription_id FROM messages WHERE id=? AND simulated=0",
                                        new String[]{sourceLocalId});
                        try {
                            sourceSubId = query.moveToFirst() ? query.getInt(0) : -1;
                        } catch (Throwable queryError) {
                            // On a query error, the cursor is closed with the error attached and
                            // the error is rethrown; on success, the cursor is closed directly.
                            CloseUtils.closeFinally(query, queryError);
                            throw queryError;
                        }
                        query.close();
                    } catch (Throwable databaseError) {
                        CloseUtils.closeFinally(gatewayDatabase, databaseError);
                        throw databaseError;
                    }
                    // Closes the gateway database after a successful lookup.
                    CloseUtils.closeFinally(gatewayDatabase, null);

                    final int routeSubscription;
                    // A missing or JSON-null route_subscription becomes -1, which selects the
                    // source-SIM path.
                    if (job.has("route_subscription") && !job.isNull("route_subscription")) {
                        routeSubscription = job.getInt("route_subscription");
                    } else {
                        routeSubscription = -1;
                    }
                    // A route of 0 or more is used only if listSims returns an entry whose id
                    // equals it; when there is no such entry, the source SIM is not tried.
                    if (routeSubscription >= 0) {
                        final List<Map<String, Object>> sims = SimSelector.listSims(context);
                        if (!sims.isEmpty()) {
                            final Iterator<Map<String, Object>> iterator = sims.iterator();
                            while (iterator.hasNext()) {
                                if (ObjectUtils.equal(iterator.next().get("id"), routeSubscription)) {
                                    subId = routeSubscription;
                                    break;
                                }
                            }
                        }
                    } else {
                        // resolveReplySim receives sourceSubId even when the lookup found no
                        // row and it is -1.
                        subId = SimSelector.resolveReplySim(context, sourceSubId);
                    }

                    if (SubscriptionManager.isValidSubscriptionId(subId)) {
                        final SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(subId);
                        final ArrayList<String> parts = sms.divideMessage(job.getString("body"));

                        final int size = parts.size();
                        // The body must split into 1 to 10 parts; a body that splits into 11 parts
                        // throws and ends the walk.
                        if (!(1 <= size && size < 11)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // Builds one sent PendingIntent for each index the range yields from 0 to
                        // parts.size() - 1, so the intent at position k reports part k.
                        final IntStepRange sentRange = new IntStepRange(0, parts.size() - 1, 1);
                        final ArrayList<PendingIntent> sentList = new ArrayList<PendingIntent>(SizeHints.collectionSize(sentRange));
                        final IntStepIterator sentParts = sentRange.iterator();
                        while (sentParts.hasMore) {
                            sentList.add(createSentIntent(context, id, sentParts.nextInt(), "SENT"));
                        }
                        final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(sentList);

                        // Same construction for delivery reports, with the DELIVERED action.
                        final IntStepRange deliveredRange = new IntStepRange(0, parts.size() - 1, 1);
                        final ArrayList<PendingIntent> deliveredList = new ArrayList<PendingIntent>(SizeHints.collectionSize(deliveredRange));
                        final IntStepIterator deliveredParts = deliveredRange.iterator();
                        while (deliveredParts.hasMore) {
                            deliveredList.add(createSentIntent(context, id, deliveredParts.nextInt(), "DELIVERED"));
                        }
                        final ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(deliveredList);

                        // The job is recorded with its part count before sending; when insertJob
                        // returns false, the job is skipped without being sent.
                        if (!outbox.insertJob(job, parts.size())) {
                            continue;
                        }
                        // Check expiry vs current time. If the job has expired, mark all parts
                        // as failed, then skip sending.
                        final SimpleDateFormat sendFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        sendFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                        final boolean hasExpired = System.currentTimeMillis() > sendFmt.parse(job.getString("expires_at")).getTime();
                        if (hasExpired) {
                            // Every part index from 0 to parts.size() - 1 gets a failed status,
                            // because the job is already recorded at this point.
                            for (int k = 0; k < parts.size(); ++k) {
                                outbox.recordPartStatus(id, k, false, false);
                            }
                            continue;
                        }
                        try {
                            // The recipient is read again from the job; parts, sentIntents and
                            // deliveredIntents line up by index.
                            sms.sendMultipartTextMessage(job.getString("recipient"), null, parts, sentIntents, deliveredIntents);
                        } catch (Exception e) {
                            // A send that throws brings no reports, so every part of the recorded
                            // job is marked failed here.
                            for (int k = 0; k < parts.size(); ++k) {
                                outbox.recordPartStatus(id, k, false, false);
                            }
                        }
                    }
                }
            }
        } catch (Throwable failure) {
            // On any error, the outbox is closed with that error attached, and the error is then
            // rethrown to the caller.
            CloseUtils.closeFinally(outbox, failure);
            throw failure;
        }
        CloseUtils.closeFinally(outbox, null);
    }

    /**
     * Returns true only when SEND_SMS is granted, the outgoing_enabled preference is true (it
     * defaults to false) and the SIM checks below pass.
     */
    public static boolean canSendSms(final Context context) {
        if (context.checkSelfPermission("android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) { return false; }
        if (!context.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE).getBoolean("outgoing_enabled", false)) {
            return false;
        }
        // A reply_sim of -1 (the default), or any other negative value, means that no SIM is
        // pinned.
        final int replySubId = context.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE).getInt("reply_sim", -1);
        if (replySubId >= 0) {
            // User pinned a specific reply SIM — verify it's still present.
            final List<Map<String, Object>> sims = SimSelector.listSims(context);
            if (!sims.isEmpty()) {
                final Iterator<Map<String, Object>> iterator = sims.iterator();
                while (iterator.hasNext()) {
                    if (ObjectUtils.equal(iterator.next().get("id"), replySubId)) {
                        return true;
                    }
                }
            }
            // A pinned SIM that is not listed, or an empty SIM list, blocks sending.
            return false;
        }
        // No pinned reply SIM.
        if (SimSelector.hasPhoneStatePermission(context) && SimSelector.listSims(context).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Builds a broadcast to SmsResultReceiver tagged with the job id and part index. E.g. action
     * SENT, id 42 and seq 3 give the data path SENT/42/3 and the extras job=42 and part=3. Because
     * the data URI differs for each action, job and part, the PendingIntents stay distinct even
     * though the request code is always 0.
     */
    public static final PendingIntent createSentIntent(final Context context, final long id, final int seq, final String action) {
        final Uri data = Uri.parse("resq-sms://" + action + "/" + id + "/" + seq);
        final Intent intent = new Intent(context, SmsResultReceiver.class)
                .setAction("com.resqph.SMS_" + action)
                .setData(data)
                .putExtra("job", id)
                .putExtra("part", seq);
        // Delivery reports are mutable on API 31+; sent reports are immutable.
        int flags;
        if (action.equals("DELIVERED") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else if (action.equals("DELIVERED")) {
            flags = 0;
        } else {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        // FLAG_UPDATE_CURRENT is added to all three choices, so below API 31 a delivery intent
        // carries only that flag.
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
