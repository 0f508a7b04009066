/*
 * Enrolls an Android device with a reporting server and then exchanges data with it over HTTPS
 * JSON POSTs. Every server call goes through postRequest, which first re-checks the endpoint with
 * validateEndpoint. Enrollment data comes from EnrollmentStore: device uid, device key, endpoint,
 * device id, office, profile and operations. Each call loads it again and sends the device key as
 * a bearer token. Enrollment, sync, SMS exchange and replies all hold the shared lock, so they run
 * one at a time. runSync chains profile refresh, queued-message upload, heartbeat and SMS
 * exchange, and writes a user-facing status to the shared preferences after each step.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import com.resqph.resq_gateway.GatewayWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

public abstract class SmsGatewayClient {
    /**
     * Monitor shared by every method that reads or rewrites the enrollment record or a message
     * database. runSync calls syncSmsExchange while it already holds this lock, which works
     * because Java monitors are reentrant.
     */
    public static final Object lock = new Object();
    /**
     * Elapsed-realtime value of the last SMS exchange that was not throttled. It starts at 0, so
     * an unforced exchange in the first 15 seconds after boot is skipped.
     */
    public static long lastSyncCheckTime;

    public static URI validateEndpoint(Context ctx, String endpoint)
            throws URISyntaxException {
        var uri = new URI(endpoint);
        // Debuggable ".integration" builds may talk plain HTTP to a local test server.
        var loopbackDev =
                (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                        != 0
                        && ctx.getPackageName().endsWith(".integration")
                        && ObjectUtils.equal(uri.getHost(), "127.0.0.1")
                        && ObjectUtils.equal(uri.getScheme(), "http");

        // Every condition here is checked before the URI is returned. The scheme must be https,
        // unless the loopback case applies. The host must be present and non-empty, and there must
        // be no user info, query or fragment.
        if ((!ObjectUtils.equal(uri.getScheme(), "https") && !loopbackDev)
                || uri.getHost() == null
                || StringUtils.isEmpty(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null) {
            Logger2.warn("Use an HTTPS API URL.");
            return null;
        }

        return uri;
    }

    /**
     * Enrolls this device once, using a 48-character enrollment code and a device label of 1 to
     * 100 characters. Identity and endpoint are saved before the network call. If the call fails,
     * a retry reuses the same device uid and key. Only a positive device_id in the response
     * completes enrollment, and work is scheduled only after that.
     */
    public static void enroll(
            Context ctx, String endpoint, String code, String deviceLabel)
            throws IOException,
            URISyntaxException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException,
            HttpStatusException {
        synchronized (lock) {
            // The code must be exactly 48 lowercase hex characters. A code with uppercase letters,
            // or 47 characters, fails here before any storage or network access.
            if (!Pattern.compile("[a-f0-9]{48}").matcher(code).matches()
                    || StringUtils.isEmpty(deviceLabel)
                    || deviceLabel.length() > 100) {
                throw new IllegalArgumentException("Enter the enrollment code and device label.");
            }

            // One store instance is used for the load and both saves, so the record written at the
            // end includes the fields added at the start.
            var store = new EnrollmentStore(ctx);
            var enrollment = store.load();
            // optLong yields 0 when device_id is absent. A record left by a failed earlier attempt
            // therefore passes this check, and enrollment resumes with it.
            if (enrollment != null && enrollment.optLong("device_id") != 0L) {
                throw new IllegalStateException("This device is already enrolled.");
            }
            var integrationBuild =
                    (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                            && ctx.getPackageName().endsWith(".integration")
                            && !StringUtils.isEmpty(endpoint);
            // A previously stored endpoint wins; otherwise only integration builds keep the given one.
            var storedEndpoint = enrollment == null ? null : enrollment.optString("endpoint");
            // Endpoint selection order: the endpoint stored by an earlier attempt comes first.
            // Next comes the caller's endpoint, but only in an integration build with a non-empty
            // value. Otherwise the endpoint is fetched from the platform configuration.
            if (storedEndpoint != null && !StringUtils.isEmpty(storedEndpoint)) {
                endpoint = storedEndpoint;
            } else if (!integrationBuild) {
                endpoint = fetchGatewayEndpoint();
            }
            validateEndpoint(ctx, endpoint);

            // A new identity is made only when nothing is stored yet. The uid is a random UUID,
            // and the key comes from 32 SecureRandom bytes joined as lowercase hex.
            if (enrollment == null) {
                var withUid = new JSONObject().put("device_uid", UUID.randomUUID().toString());
                var keyBytes = new byte[32];
                new SecureRandom().nextBytes(keyBytes);
                enrollment = withUid.put("device_key", ArrayUtils.joinToString(keyBytes, "", new ByteFormatter()));
            }
            // A stored endpoint that differs from the chosen one stops enrollment. This keeps a
            // saved uid and key from being presented to a second server.
            if (enrollment.has("endpoint")
                    && !ObjectUtils.equal(enrollment.getString("endpoint"), endpoint)) {
                throw new IllegalArgumentException("Retry the original enrollment endpoint.");
            }
            // This first save persists uid, key and endpoint before contacting the server, so they
            // survive a failed or interrupted request.
            enrollment.put("endpoint", endpoint);
            store.save(enrollment);

            // The enroll request is the only call made without a bearer token. The device key
            // travels in the body instead, together with the code, uid and label.
            var response =
                    postRequest(
                            ctx,
                            endpoint,
                            new JSONObject()
                                    .put("action", "enroll")
                                    .put("code", code)
                                    .put("device_uid", enrollment.getString("device_uid"))
                                    .put("device_key", enrollment.getString("device_key"))
                                    .put("label", deviceLabel),
                            null);
            // getLong throws JSONException if device_id is missing. A zero or negative id is
            // rejected here, before anything is written.
            if (response.getLong("device_id") <= 0L) {
                throw new IllegalStateException("Check failed.");
            }
            // The profile is optional in the enroll response, while device_id and office are
            // required. A missing office throws before the second save, so the record stays
            // without a device_id.
            if (response.has("profile")) {
                enrollment.put("profile", response.getJSONObject("profile"));
            }
            enrollment
                    .put("device_id", response.getLong("device_id"))
                    .put("office", response.getString("office"));
            store.save(enrollment);
            // Background work is scheduled only once the record holds a positive device_id.
            scheduleWork(ctx);
        }
    }

    /**
     * Downloads the platform configuration, at most 16384 bytes, and returns its gateway_endpoint.
     * The value must be an https URL on one of the two listed hosts, with no explicit port, user
     * info, query or fragment. Its path must be a .php file made of letters, digits, slashes,
     * underscores and hyphens. Any other value throws.
     */
    public static String fetchGatewayEndpoint()
            throws IOException, URISyntaxException, JSONException {
        var connection = (HttpURLConnection) new URL("https://www.relay-platform.example/app-config.php")
                .openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check below rather than
            // being chased to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Platform configuration is unavailable.");
            }
            byte[] response;
            try (var in = connection.getInputStream()) {
                var out = new ByteArrayOutputStream();
                var buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The size is checked before each write. For example, 16000 bytes already
                    // buffered plus a 1024-byte read gives 17024, which is over 16384, so the read
                    // is aborted.
                    if (out.size() + count > 16_384) {
                        throw new IllegalStateException("Check failed.");
                    }
                    out.write(buffer, 0, count);
                }
                response = out.toByteArray();
            }
            var root = new JSONObject(new String(Objects.requireNonNull(response),
                    TextCharsets.BODY));
            var endpoint = root.getString("gateway_endpoint");
            var gatewayUri = new URI(endpoint);
            if (!(ObjectUtils.equal(gatewayUri.getScheme(), "https")
                    && Lists.fromArray(new String[]{"www.relay-platform.example", "relay-platform.example"})
                    .contains(gatewayUri.getHost())
                    && gatewayUri.getPort() == -1
                    && gatewayUri.getUserInfo() == null
                    && gatewayUri.getQuery() == null
                    && gatewayUri.getFragment() == null
                    && Pattern.compile("/[A-Za-z0-9/_-]+\\.php")
                    .matcher(gatewayUri.getPath()).matches())) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            return endpoint;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts pending SMS receipts and device readiness, marks the receipts the server accepted, and
     * passes the returned jobs to SmsOutboxSender. Unless force is true, calls within 15 seconds
     * of the last unthrottled one return immediately. A device without a positive device_id is
     * skipped without contacting the server.
     */
    public static void syncSmsExchange(Context ctx, boolean force)
            throws IOException,
            URISyntaxException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            ParseException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException,
            HttpStatusException {
        synchronized (lock) {
            var now = SystemClock.elapsedRealtime();
            // Example: last check at 100000 ms and now 110000 ms gives a 10000 ms gap, which is
            // under 15000, so the call returns. runSync passes force=true to bypass this.
            if (!force && now - lastSyncCheckTime < 15_000L) {
                return;
            }
            // The timestamp is updated before the request. A failed exchange therefore still holds
            // off unforced retries for 15 seconds.
            lastSyncCheckTime = now;

            var enrollment = new EnrollmentStore(ctx).load();
            if (enrollment == null || enrollment.optLong("device_id") <= 0L) {
                return;
            }
            // This is the SMS outbox database, a separate file from the incoming-message database
            // used by runSync. It is closed in the finally block whether or not the exchange
            // succeeds.
            var db = new MessageDatabase(ctx, "resq_sms_outbox.db", null, 1, 1);
            try {
                var response =
                        postRequest(
                                ctx,
                                enrollment.getString("endpoint"),
                                new JSONObject()
                                        .put("action", "sms_exchange")
                                        .put("ready", SmsOutboxSender.canSendSms(ctx))
                                        .put("sims", new JSONArray(SimSelector.listSims(ctx)))
                                        .put("receipts", db.queryJobs(true)),
                                enrollment.getString("device_key"));
                // Each accepted receipt is marked by both id and revision, so the acknowledgement
                // applies to that particular revision of the job.
                var accepted = response.getJSONArray("accepted");
                for (var i = 0; i < accepted.length(); i++) {
                    var receipt = accepted.getJSONObject(i);
                    db.markJobAcked(receipt.getLong("id"), receipt.getLong("revision"));
                }
                // Jobs are handed to the sender only after receipts are processed. A missing
                // "jobs" array throws after the acknowledgements are already written.
                var jobs = response.getJSONArray("jobs");
                SmsOutboxSender.sendPendingSms(ctx, jobs);
                // The reply timestamp and status are written only after the whole exchange
                // succeeds. Failures propagate to the caller instead.
                ctx.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("reply_checked_at", System.currentTimeMillis())
                        .putString(
                                "reply_status",
                                "Reply queue checked. Keep Gateway open for checks every 15 seconds. Background checks depend on Android scheduling.")
                        .apply();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Sends one JSON POST and returns the parsed reply. The reply must be HTTP 200, at most 1 MiB,
     * valid JSON and carry "ok": true. A non-200 status becomes HttpStatusException, which holds
     * the code that callers use to branch. The other failures throw IllegalStateException or
     * JSONException. The endpoint is validated again on every call.
     */
    public static JSONObject postRequest(Context ctx, String endpoint, JSONObject request,
            String bearer)
            throws IOException, URISyntaxException, JSONException, HttpStatusException {
        var connection = (HttpURLConnection) validateEndpoint(ctx, endpoint).toURL().openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // A null bearer sends no Authorization header. Enrollment relies on this; all later
            // calls pass the stored device key.
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            try (var out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(TextCharsets.BODY));
            }
            // Redirects are disabled here too, so any non-200 status, 3xx included, surfaces as
            // HttpStatusException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(connection.getResponseCode());
            }
            byte[] response;
            try (var in = connection.getInputStream()) {
                var out = new ByteArrayOutputStream();
                var buffer = new byte[4096];
                int count;
                // Stops once the body exceeds 1 MiB; the size check below then rejects it.
                while (out.size() <= 1_048_576 && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
                response = out.toByteArray();
            }
            // The read loop can stop up to one buffer past 1 MiB, so anything above 1048576 bytes
            // is treated as too large.
            if (response.length > 1_048_576) {
                throw new IllegalStateException("Check failed.");
            }
            var parsed = new JSONObject(new String(response, TextCharsets.BODY));
            // optBoolean yields false when "ok" is missing, so a 200 reply without ok:true still
            // fails.
            if (!parsed.optBoolean("ok")) {
                throw new IllegalStateException("Check failed.");
            }
            return parsed;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts an SMS reply for an incident with the stored device key, then schedules background
     * work. Only the absence of an enrollment record is checked; a missing endpoint or device key
     * makes getString throw JSONException.
     */
    public static void sendSmsReply(
            Context ctx, long incident, String body, String request)
            throws IOException,
            URISyntaxException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException,
            HttpStatusException {
        synchronized (lock) {
            var enrollment = new EnrollmentStore(ctx).load();
            if (enrollment == null) {
                throw new IllegalStateException("Not enrolled");
            }
            postRequest(
                    ctx, enrollment.getString("endpoint"),
                    new JSONObject()
                            .put("action", "sms_reply")
                            .put("incident_id", incident)
                            .put("body", body)
                            .put("request_key", request),
                    enrollment.getString("device_key"));
            scheduleWork(ctx);
        }
    }

    /**
     * Works the same way as sendSmsReply, but the action is inbox_reply and the target is the
     * inbox id. Any request failure propagates before scheduling.
     */
    public static void sendInboxReply(
            Context ctx, long inboxId, String body, String request)
            throws IOException,
            URISyntaxException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException,
            HttpStatusException {
        synchronized (lock) {
            var enrollment = new EnrollmentStore(ctx).load();
            if (enrollment == null) {
                throw new IllegalStateException("Not enrolled");
            }
            postRequest(
                    ctx, enrollment.getString("endpoint"),
                    new JSONObject()
                            .put("action", "inbox_reply")
                            .put("inbox_id", inboxId)
                            .put("body", body)
                            .put("request_key", request),
                    enrollment.getString("device_key"));
            scheduleWork(ctx);
        }
    }

    /**
     * Enqueues two unique work chains for GatewayWorker, both requiring a connected network.
     * "resq-upload" is a one-time request with exponential backoff. "resq-recovery" is a periodic
     * request. Both go through KEEP policies, and the unique names keep repeated calls from
     * stacking separate chains under new names.
     */
    public static void scheduleWork(Context ctx) {
        // Requires a connected network; no other constraints.
        var constraints = new WorkConstraints(
                new NetworkRequestWrapper(null),
                NetworkCondition.CONNECTED,
                false,
                false,
                false,
                false,
                -1L,
                -1L,
                SetCopies.toSet(new LinkedHashSet<>()));
        var scheduler = WorkScheduler.getInstance(ctx);
        var uploadPolicy = UniqueWorkPolicy.KEEP;

        // One-time upload with exponential backoff starting at 30 seconds.
        var uploadBuilder = new WorkRequestBuilder(GatewayWorker.class, 0);
        // Backoff is changed only after backoffCriteriaSet is marked, on the same spec instance
        // that build() turns into the request.
        uploadBuilder.spec.constraints = constraints;
        uploadBuilder.backoffCriteriaSet = true;
        var uploadSpec = uploadBuilder.spec;
        uploadSpec.backoffPolicy = BackoffMode.EXPONENTIAL;
        uploadSpec.backoffDelay = LongRanges.clamp(30_000L, 10_000L, 18_000_000L);
        var upload = uploadBuilder.build();
        new UniqueWorkChain(scheduler, "resq-upload", uploadPolicy, Lists.singleton(upload)).enqueue();

        // Periodic recovery every 15 minutes.
        var recoveryPolicy = PeriodicWorkPolicy.KEEP;
        var recoveryBuilder = new WorkRequestBuilder(GatewayWorker.class, 1);
        var recoverySpec = recoveryBuilder.spec;
        // 900000 ms is 15 minutes. The flex value passed to clamp is also 900000 ms, the full
        // interval.
        recoverySpec.intervalDuration = 900_000L;
        recoverySpec.flexDuration = LongRanges.clamp(900_000L, 300_000L, 900_000L);
        recoveryBuilder.spec.constraints = constraints;
        var recovery = recoveryBuilder.build();
        if (recoveryPolicy == PeriodicWorkPolicy.UPDATE) {
            var tracer = scheduler.config.tracer;
            var label = "enqueueUniquePeriodic_".concat("resq-recovery");
            OperationLauncher.launch(tracer, label, scheduler.taskExecutor.serialExecutor, new DeferredAction(scheduler, recovery));
            return;
        }
        new UniqueWorkChain(scheduler, "resq-recovery", uploadPolicy, Collections.singletonList(recovery))
                .enqueue();
    }

    /**
     * Builds the status map for display without holding the lock. Every value is a non-null string
     * or Boolean. Missing data falls back to "", "{}" for operations, or "Not synchronized" for
     * sync status.
     */
    public static Map getStatus(Context ctx)
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException {
        var enrollment = new EnrollmentStore(ctx).load();
        // Without a record the comparison uses 0, so "enrolled" is false both when nothing is
        // stored and when an attempt never got a device_id.
        Boolean enrolled = (enrollment != null ? enrollment.optLong("device_id") : 0L) > 0L;
        var office = enrollment == null ? null : enrollment.optString("office");
        var operations = enrollment == null ? null : enrollment.optJSONObject("operations");
        var operationsJson = operations == null ? null : operations.toString();
        var sync = ctx.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE);
        var last = sync.getString("last_sync_at", "");
        var beat = sync.getString("heartbeat_at", "");
        var prof = enrollment == null ? null : enrollment.optJSONObject("profile");
        var profileJson = prof == null ? null : prof.toString();
        var syncStatus = sync.getString("sync_status", "Not synchronized");
        return MapUtils.mapOf(new Pair[]{
                new Pair("enrolled", enrolled),
                new Pair("office", office == null ? "" : office),
                new Pair("operations", operationsJson == null ? "{}" : operationsJson),
                new Pair("last_sync_at", last == null ? "" : last),
                new Pair("heartbeat_at", beat == null ? "" : beat),
                new Pair("profile", profileJson == null ? "" : profileJson),
                new Pair("sync_status", syncStatus == null ? "" : syncStatus)});
    }

    /**
     * Runs one full sync pass. The steps are profile refresh, queued-message upload, heartbeat,
     * SMS exchange, then status. It returns true when reports may still need another attempt. That
     * covers a failed contact, any unexpected exception, or messages still queued. It returns
     * false when not enrolled, when access is denied, or when the queue is empty.
     */
    public static boolean runSync(Context ctx) {
        synchronized (lock) {
            var sync = ctx.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE);
            try {
                var enrollment = new EnrollmentStore(ctx).load();
                // Only an enrolled device with a positive device_id syncs. Anything else falls
                // through to return false without writing a status.
                if (enrollment != null && enrollment.optLong("device_id") > 0L) {
                    var serverContacted = false;
                    try {
                        // Profile refresh is best effort. Any failure, including an HTTP error, is
                        // swallowed here, and later steps can still mark the server as contacted.
                        var profile =
                                postRequest(
                                        ctx,
                                        enrollment.getString("endpoint"),
                                        new JSONObject().put("action", "profile"),
                                        enrollment.getString("device_key"))
                                        .getJSONObject("profile");
                        // Both the profile and the office name come from this response. If
                        // official_name is missing, the profile is put but not saved, and
                        // serverContacted is still set.
                        try {
                            enrollment.put("profile", profile).put("office", profile.getString("official_name"));
                            new EnrollmentStore(ctx).save(enrollment);
                        } catch (Exception ignored) {
                        }
                        serverContacted = true;
                    } catch (Exception ignored) {
                    }

                    // Incoming-message database, separate from the SMS outbox file. It is closed
                    // in the finally block on every path, including the early returns.
                    var db = new MessageDatabase(ctx, "resq_gateway.db", null, 3, 0);
                    try {
                        // Upload queued messages one at a time and record each receipt.
                        var array = db.queuedMessagesJson();
                        // Each message goes in its own request. A message's row is updated only
                        // after its single receipt matches, so a failure midway leaves later
                        // messages queued.
                        for (var i = 0; i < array.length(); i++) {
                            var m = array.getJSONObject(i);
                            var id = m.getString("id");
                            try {
                                var response =
                                        postRequest(
                                                ctx,
                                                enrollment.getString("endpoint"),
                                                new JSONObject()
                                                        .put("action", "inbox_ingest")
                                                        .put("messages", new JSONArray().put(m)),
                                                enrollment.getString("device_key"));
                                var receipts = response.getJSONArray("receipts");
                                // The receipt must echo the message id, have state "received" and
                                // carry a positive inbox_id. Otherwise the IllegalStateException
                                // escapes to the outer catch and the pass returns true.
                                if (receipts.length() != 1) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                var ack = receipts.getJSONObject(0);
                                if (!ObjectUtils.equal(ack.getString("id"), id)
                                        || !ObjectUtils.equal(ack.getString("state"), "received")
                                        || ack.getLong("inbox_id") <= 0L) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                // incident_id may be JSON null and is then stored as SQL NULL. The
                                // inbox_id is always positive by the check above.
                                db.getWritableDatabase().execSQL(
                                        "UPDATE messages SET sync_state='uploaded',incident_id=?,inbox_id=? WHERE id=?",
                                        new Object[]{ack.isNull("incident_id") ? null : ack.getLong("incident_id"),
                                                ack.getLong("inbox_id"), id});
                                serverContacted = true;
                            } catch (HttpStatusException e) {
                                // A 409 or 422 marks only this message as blocked, and the loop
                                // moves on to the next one.
                                if (e.statusCode == 409 || e.statusCode == 422) {
                                    db.getWritableDatabase().execSQL(
                                            "UPDATE messages SET sync_state='blocked' WHERE id=?",
                                            new String[]{id});
                                    continue;
                                }
                                // A 401 or 403 stops the whole pass and returns false. Remaining
                                // messages stay queued.
                                if (e.statusCode == 401 || e.statusCode == 403) {
                                    setSyncStatus(
                                            sync,
                                            "Access denied. Ask your barangay administrator; queued reports are retained.");
                                    return false;
                                }
                                // Any other HTTP status leaves this loop and reaches the outermost
                                // catch. The generic status is written and true is returned.
                                throw e;
                            }
                        }
                        // The sync time is taken after uploads but before the heartbeat. It is UTC
                        // with milliseconds and is stored only if the server was reached.
                        var timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        var syncedAt = timestampFormat.format(new Date());
                        try {
                            // Battery capacity outside 0..100, for example a negative value when
                            // the property is unavailable, is sent as JSON null.
                            var battery = ((BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE))
                                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                            var smsPermission =
                                    ctx.checkSelfPermission(Manifest.permission.RECEIVE_SMS)
                                            == PackageManager.PERMISSION_GRANTED;
                            var operations = new JSONObject()
                                    .put("pending", db.countMessagesByState("queued"))
                                    .put("blocked", db.countMessagesByState("blocked"))
                                    .put("uploaded", db.countMessagesByState("uploaded"))
                                    .put(
                                            "battery",
                                            battery < 0 || battery > 100 ? JSONObject.NULL : battery)
                                    .put("sms_permission", smsPermission)
                                    .put("receiving_enabled", smsPermission && sync.getBoolean("enabled", false))
                                    .put("supports_v2", true);
                            // Null when nothing is queued, in which case JSON null is sent.
                            var oldestPending = db.oldestQueuedTime();
                            operations.put("oldest_pending", oldestPending == null ? JSONObject.NULL : oldestPending);
                            var versionName = ctx.getPackageManager()
                                    .getPackageInfo(ctx.getPackageName(), 0)
                                    .versionName;
                            // The heartbeat reports message counts, battery, permission and
                            // receiving state, app version and SDK level. The server's operations
                            // object is saved into the enrollment record for getStatus.
                            var beat =
                                    postRequest(
                                            ctx,
                                            enrollment.getString("endpoint"),
                                            new JSONObject()
                                                    .put("action", "heartbeat")
                                                    .put(
                                                            "health",
                                                            operations
                                                                    .put(
                                                                            "app_version",
                                                                            versionName == null ? "unknown" : versionName)
                                                                    .put(
                                                                            "android_sdk", Build.VERSION.SDK_INT)),
                                            enrollment.getString("device_key"));
                            enrollment.put("operations", beat.getJSONObject("operations"));
                            new EnrollmentStore(ctx).save(enrollment);
                            // A missing server_time is ignored, so heartbeat_at keeps its old
                            // value while the heartbeat still counts as contact.
                            try {
                                sync.edit()
                                        .putString("heartbeat_at", beat.getString("server_time"))
                                        .commit();
                            } catch (Exception ignored) {
                            }
                            serverContacted = true;
                        } catch (HttpStatusException e) {
                            // Only 401 and 403 end the pass here. Other HTTP errors and all other
                            // exceptions from the heartbeat are swallowed, and serverContacted
                            // stays as earlier steps left it.
                            if (e.statusCode == 401 || e.statusCode == 403) {
                                setSyncStatus(
                                        sync,
                                        "Access denied. Ask your barangay administrator; queued reports are retained.");
                                return false;
                            }
                        } catch (Exception ignored) {
                        }

                        // Forced, so the 15-second throttle does not apply. Its failure only sets
                        // the reply status and does not affect serverContacted or the return
                        // value.
                        try {
                            syncSmsExchange(ctx, true);
                        } catch (Exception e) {
                            sync.edit()
                                    .putString(
                                            "reply_status",
                                            "Reply connection unavailable. Queued SMS may expire; check web status before retrying.")
                                    .apply();
                        }
                        // No successful profile, upload or heartbeat means true is returned so the
                        // pass is retried, and last_sync_at is left unchanged.
                        if (!serverContacted) {
                            setSyncStatus(
                                    sync,
                                    "Server contact could not be confirmed. Check internet; queued reports are retained for retry.");
                            return true;
                        }
                        // The counts are read after the uploads. The return value is true while
                        // any message is still queued, for example after an HTTP 409 left others
                        // untouched.
                        sync.edit().putString("last_sync_at", syncedAt).commit();
                        setSyncStatus(
                                sync,
                                "Sync checked. "
                                        + db.countMessagesByState("uploaded")
                                        + " received by server; "
                                        + db.countMessagesByState("blocked")
                                        + " need review. Receipt does not mean dispatch.");
                        return db.queuedMessagesJson().length() > 0;
                    } finally {
                        db.close();
                    }
                }
                return false;
            } catch (Exception e) {
                // Reached by uncaught failures such as storage errors, receipt mismatches or
                // non-auth HTTP errors from uploads. True keeps the reports eligible for retry.
                setSyncStatus(
                        sync,
                        "Connection or storage unavailable. Reports remain queued for retry.");
                return true;
            }
        }
    }

    /**
     * Uses commit, so the status is written synchronously before the caller continues or returns.
     */
    public static final void setSyncStatus(SharedPreferences prefs, String status) {
        prefs.edit().putString("sync_status", status).commit();
    }
}
