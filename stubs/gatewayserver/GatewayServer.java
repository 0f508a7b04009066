/*
 * Stands in for the office's gateway server: one HTTP server on 127.0.0.1 that does the server's
 * work for every action SmsGatewayClient posts (JSON POST {"action": ...} to endpoint()). It enrolls
 * devices with the one enrollment code it was started with, checks each device's bearer key, keeps
 * the messages, heartbeats and SMS receipts it is sent, opens an incident per message, queues reply
 * jobs to the message's sender, and serves the office's advisories (action "alerts", read by
 * AlertMonitor.poll). Every reply carries "ok": true; refusals are HTTP errors.
 */
package gatewayserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayServer {
    private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public final long officeId = 41;
    public final String officeName = "Barangay San Roque Disaster Office";
    /** The code devices configure alerts with (AlertMonitor.configure); the profile carries it. */
    public final String alertCode = "SANROQUE41";

    private final String enrollmentCode;
    private final HttpServer http;
    private final List<JSONObject> devices = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> heartbeats = new ArrayList<>();
    private final List<JSONObject> receipts = new ArrayList<>();
    private final List<JSONObject> jobs = new ArrayList<>();
    private final List<JSONObject> advisories = new ArrayList<>();
    private long nextId = 1;

    /** Starts serving on a free loopback port, accepting devices that present enrollmentCode. */
    public GatewayServer(String enrollmentCode) throws IOException {
        this.enrollmentCode = enrollmentCode;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The gateway API address to enroll with, also the alerts test endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/gateway.php";
    }

    public void stop() {
        http.stop(0);
    }

    /** Stored messages: the device's fields plus device_id, inbox_id and incident_id. */
    public synchronized List<JSONObject> messages() {
        return copies(messages);
    }

    /** Heartbeats: device_id, health and received_at. */
    public synchronized List<JSONObject> heartbeats() {
        return copies(heartbeats);
    }

    /** Every SMS receipt as sent (id, revision, state, ...) plus device_id, in arrival order. */
    public synchronized List<JSONObject> receipts() {
        return copies(receipts);
    }

    /** Reply jobs with their latest reported state and revision ("queued", 0 before any receipt). */
    public synchronized List<JSONObject> jobs() {
        return copies(jobs);
    }

    /** Revokes a device: its later requests are refused with 403. */
    public synchronized void revoke(long deviceId) throws JSONException {
        for (var device : devices) {
            if (device.getLong("device_id") == deviceId) {
                device.put("revoked", true);
            }
        }
    }

    /** Publishes an advisory for the office at revision 1 and returns its id. */
    public synchronized long publishAdvisory(String title, String body, String severity, Duration validFor)
            throws JSONException {
        var id = nextId++;
        advisories.add(new JSONObject().put("id", id).put("revision", 1).put("title", title)
                .put("body", body).put("severity", severity).put("office_name", officeName)
                .put("expires_at", utc(validFor)));
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new Refused(405);
            }
            var request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = answer(request, exchange.getRequestHeaders().getFirst("Authorization")).put("ok", true);
            }
        } catch (Refused refused) {
            status = refused.status;
            reply = new JSONObject();
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        } catch (RuntimeException e) {
            status = 500;
            reply = new JSONObject();
        }
        var bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(JSONObject request, String authorization) throws JSONException, Refused {
        var action = request.optString("action");
        if (action.equals("enroll")) {
            return enroll(request);
        }
        if (action.equals("alerts")) {
            if (!request.optString("code").equals(alertCode) || request.optLong("office_id") != officeId) {
                throw new Refused(404);
            }
            return new JSONObject().put("office_id", officeId).put("server_time", serverTime())
                    .put("advisories", new JSONArray(advisories));
        }
        var device = authenticate(authorization);
        var deviceId = device.getLong("device_id");
        switch (action) {
            case "profile":
                return new JSONObject().put("profile", profile(device));
            case "inbox_ingest": {
                var out = new JSONArray();
                var sent = request.getJSONArray("messages");
                for (var i = 0; i < sent.length(); i++) {
                    out.put(ingest(deviceId, sent.getJSONObject(i)));
                }
                return new JSONObject().put("receipts", out);
            }
            case "heartbeat": {
                heartbeats.add(new JSONObject().put("device_id", deviceId)
                        .put("health", request.getJSONObject("health")).put("received_at", serverTime()));
                int received = 0, waiting = 0, reported = 0;
                for (var m : messages) {
                    received += m.getLong("device_id") == deviceId ? 1 : 0;
                }
                for (var job : jobs) {
                    if (job.getLong("device_id") == deviceId) {
                        waiting += job.getInt("revision") == 0 ? 1 : 0;
                        reported += job.getInt("revision") > 0 ? 1 : 0;
                    }
                }
                return new JSONObject().put("server_time", serverTime()).put("operations", new JSONObject()
                        .put("received", received).put("replies_waiting", waiting).put("replies_reported", reported));
            }
            case "sms_exchange":
                return exchange(deviceId, request);
            case "sms_reply":
                return reply(deviceId, "incident_id", request.getLong("incident_id"), request);
            case "inbox_reply":
                return reply(deviceId, "inbox_id", request.getLong("inbox_id"), request);
            default:
                throw new Refused(400);
        }
    }

    private JSONObject enroll(JSONObject request) throws JSONException, Refused {
        if (!request.optString("code").equals(enrollmentCode)) {
            throw new Refused(403);
        }
        var uid = request.optString("device_uid");
        var key = request.optString("device_key");
        var label = request.optString("label");
        if (uid.isEmpty() || key.length() < 32 || label.isEmpty() || label.length() > 100) {
            throw new Refused(422);
        }
        JSONObject device = null;
        for (var d : devices) {
            if (d.getString("device_uid").equals(uid)) {
                // A retry of an enrollment whose reply was lost presents the same uid and key.
                if (!d.getString("device_key").equals(key)) {
                    throw new Refused(409);
                }
                device = d;
            } else if (d.getString("device_key").equals(key)) {
                throw new Refused(409);
            }
        }
        if (device == null) {
            device = new JSONObject().put("device_id", nextId++).put("device_uid", uid).put("device_key", key)
                    .put("label", label).put("revoked", false);
            devices.add(device);
        }
        return new JSONObject().put("device_id", device.getLong("device_id")).put("office", officeName)
                .put("profile", profile(device));
    }

    private JSONObject authenticate(String authorization) throws JSONException, Refused {
        for (var device : devices) {
            if (("Bearer " + device.getString("device_key")).equals(authorization)) {
                if (device.getBoolean("revoked")) {
                    throw new Refused(403);
                }
                return device;
            }
        }
        throw new Refused(401);
    }

    private JSONObject profile(JSONObject device) throws JSONException {
        return new JSONObject().put("device_id", device.getLong("device_id")).put("label", device.getString("label"))
                .put("office_id", officeId).put("official_name", officeName).put("alert_code", alertCode);
    }

    // Stores one message (a resend of the same one gets the same receipt) and opens its incident.
    private JSONObject ingest(long deviceId, JSONObject message) throws JSONException, Refused {
        var id = message.optString("id");
        var sender = message.optString("sender");
        var body = message.optString("body");
        if (id.isEmpty() || sender.isEmpty() || body.isEmpty() || body.length() > 1600) {
            throw new Refused(422);
        }
        JSONObject stored = null;
        for (var m : messages) {
            if (m.getLong("device_id") == deviceId && m.getString("id").equals(id)) {
                if (!m.getString("sender").equals(sender) || !m.getString("body").equals(body)) {
                    throw new Refused(409);
                }
                stored = m;
            }
        }
        if (stored == null) {
            stored = new JSONObject(message.toString()).put("device_id", deviceId)
                    .put("inbox_id", nextId++).put("incident_id", nextId++);
            messages.add(stored);
        }
        return new JSONObject().put("id", id).put("state", "received")
                .put("inbox_id", stored.getLong("inbox_id")).put("incident_id", stored.getLong("incident_id"));
    }

    // Records the device's receipts, accepts those of its own jobs and hands out unreported jobs.
    private JSONObject exchange(long deviceId, JSONObject request) throws JSONException {
        var accepted = new JSONArray();
        var sent = request.getJSONArray("receipts");
        for (var i = 0; i < sent.length(); i++) {
            var receipt = sent.getJSONObject(i);
            receipts.add(new JSONObject(receipt.toString()).put("device_id", deviceId));
            for (var job : jobs) {
                if (job.getLong("device_id") == deviceId && job.getLong("id") == receipt.getLong("id")) {
                    if (receipt.getLong("revision") > job.getLong("revision")) {
                        job.put("revision", receipt.getLong("revision")).put("state", receipt.getString("state"));
                    }
                    accepted.put(new JSONObject().put("id", receipt.getLong("id"))
                            .put("revision", receipt.getLong("revision")));
                }
            }
        }
        var out = new JSONArray();
        if (request.optBoolean("ready")) {
            var now = utc(Duration.ZERO);
            for (var job : jobs) {
                if (job.getLong("device_id") == deviceId && job.getLong("revision") == 0
                        && job.getString("expires_at").compareTo(now) > 0) {
                    out.put(new JSONObject().put("id", job.getLong("id")).put("recipient", job.getString("recipient"))
                            .put("body", job.getString("body")).put("expires_at", job.getString("expires_at"))
                            .put("source_local_id", job.getString("source_local_id"))
                            .put("route_subscription", JSONObject.NULL));
                }
            }
        }
        return new JSONObject().put("accepted", accepted).put("jobs", out);
    }

    // Queues a reply to the sender of the message with the given inbox or incident id, once per
    // request key.
    private JSONObject reply(long deviceId, String field, long target, JSONObject request)
            throws JSONException, Refused {
        var body = request.optString("body");
        var requestKey = request.optString("request_key");
        if (body.isEmpty() || body.length() > 960 || requestKey.isEmpty()) {
            throw new Refused(422);
        }
        for (var job : jobs) {
            if (job.getString("request_key").equals(requestKey)) {
                return new JSONObject().put("job_id", job.getLong("id"));
            }
        }
        for (var m : messages) {
            if (m.getLong(field) == target) {
                if (m.getLong("device_id") != deviceId) {
                    throw new Refused(403);
                }
                if (!Pattern.matches("\\+639\\d{9}", m.getString("sender"))) {
                    throw new Refused(422);
                }
                var job = new JSONObject().put("id", nextId++).put("device_id", deviceId)
                        .put("recipient", m.getString("sender")).put("body", body)
                        .put("expires_at", utc(Duration.ofHours(6)))
                        .put("source_local_id", m.getString("id")).put("request_key", requestKey)
                        .put(field, target).put("state", "queued").put("revision", 0);
                jobs.add(job);
                return new JSONObject().put("job_id", job.getLong("id"));
            }
        }
        throw new Refused(404);
    }

    private static String utc(Duration fromNow) {
        return ZonedDateTime.now(ZoneOffset.UTC).plus(fromNow).format(UTC_TIME);
    }

    private static String serverTime() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        var out = new ArrayList<JSONObject>();
        for (var item : list) {
            try {
                out.add(new JSONObject(item.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }
}
