/*
 * The gateway's two SQLite files. Kind 0 ("resq_gateway.db") holds incoming messages and their
 * upload state: queued, uploaded or blocked. Kind 1 ("resq_sms_outbox.db") is the outbox journal of
 * server SMS jobs: each job keeps one state per part (pending, sent, delivered, failed), a job state
 * derived from them, a revision raised whenever a part's state changes, and the highest revision the
 * server acknowledged.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

public final class MessageDatabase extends SQLiteOpenHelper {
    /**
     * Chooses the schema for onCreate and onUpgrade: 0 means the messages table, and any other
     * value means the jobs table.
     */
    public final int kind;

    public MessageDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int kind) {
        super(context, name, factory, version);
        this.kind = kind;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (kind == 0) {
            // Only id, sender, body and received_at must be given. subscription_id defaults to -1,
            // simulated to 0 and sync_state to 'queued', while incident_id and inbox_id may stay
            // NULL.
            db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, sender TEXT NOT NULL, body TEXT NOT NULL,"
                    + " received_at TEXT NOT NULL, subscription_id INTEGER NOT NULL DEFAULT -1,"
                    + " simulated INTEGER NOT NULL DEFAULT 0, sync_state TEXT NOT NULL DEFAULT 'queued',"
                    + " incident_id INTEGER, inbox_id INTEGER)");
        } else {
            // id is the job id taken from the server's JSON. part_states holds a JSON array of
            // per-part states as text, and acked_revision starts at 0, below the first revision.
            db.execSQL("CREATE TABLE jobs (id INTEGER PRIMARY KEY, recipient TEXT, body TEXT,"
                    + " part_states TEXT NOT NULL, state TEXT NOT NULL, revision INTEGER NOT NULL,"
                    + " acked_revision INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so every stored row of this
        // kind is lost.
        db.execSQL(kind == 0 ? "DROP TABLE IF EXISTS messages" : "DROP TABLE IF EXISTS jobs");
        onCreate(db);
    }

    // The time format of received_at: UTC with milliseconds, so text order is time order.
    public static String timestamp(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // Stores one incoming message as queued and returns its new id.
    public String insertMessage(String sender, String body, long receivedAt, int subscriptionId, boolean simulated) {
        // A random UUID becomes the primary key and is returned so the caller can refer to the
        // row.
        String id = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("sender", sender);
        values.put("body", body);
        values.put("received_at", timestamp(receivedAt));
        values.put("subscription_id", subscriptionId);
        values.put("simulated", simulated ? 1 : 0);
        // insertOrThrow throws an SQLException on failure instead of returning -1, so a returned
        // id always names a stored row.
        getWritableDatabase().insertOrThrow("messages", null, values);
        return id;
    }

    // The queued messages, oldest first, in the form the server's inbox_ingest takes.
    public JSONArray queuedMessagesJson() throws JSONException {
        JSONArray out = new JSONArray();
        // rowid breaks ties between equal timestamps, so messages received in the same millisecond
        // keep their insertion order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, sender, body, received_at, subscription_id, simulated"
                + " FROM messages WHERE sync_state='queued' ORDER BY received_at, rowid", null)) {
            while (c.moveToNext()) {
                // simulated is stored as 0 or 1 and is turned back into a boolean here.
                out.put(new JSONObject().put("id", c.getString(0)).put("sender", c.getString(1))
                        .put("body", c.getString(2)).put("received_at", c.getString(3))
                        .put("subscription_id", c.getInt(4)).put("simulated", c.getInt(5) != 0));
            }
        }
        return out;
    }

    // The most recent messages, newest first.
    public List<Map<String, Object>> recentMessages(int limit) {
        List<Map<String, Object>> out = new ArrayList<>();
        // The limit goes in as a string bind argument; SQLite applies it as a number.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, sender, body, received_at, subscription_id, simulated,"
                + " sync_state, incident_id, inbox_id FROM messages ORDER BY received_at DESC, rowid DESC LIMIT ?",
                new String[]{String.valueOf(limit)})) {
            while (c.moveToNext()) {
                // MapUtils.mapOf keeps insertion order, so the keys follow the column order.
                // isNull is checked first because getLong on a NULL column would give 0 instead of
                // null.
                out.add(MapUtils.mapOf(new Pair<>("id", c.getString(0)), new Pair<>("sender", c.getString(1)),
                        new Pair<>("body", c.getString(2)), new Pair<>("received_at", c.getString(3)),
                        new Pair<>("subscription_id", c.getInt(4)), new Pair<>("simulated", c.getInt(5) != 0),
                        new Pair<>("sync_state", c.getString(6)),
                        new Pair<>("incident_id", c.isNull(7) ? null : c.getLong(7)),
                        new Pair<>("inbox_id", c.isNull(8) ? null : c.getLong(8))));
            }
        }
        return out;
    }

    public long countMessagesByState(String state) {
        // Counts the rows whose sync_state equals the given text; a state that no row has gives 0.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "messages", "sync_state=?", new String[]{state});
    }

    // received_at of the oldest queued message, or null when none is queued.
    public String oldestQueuedTime() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(received_at) FROM messages WHERE sync_state='queued'", null)) {
            // MIN over no rows still returns one row holding NULL, so the null check rather than
            // moveToFirst decides the empty case.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        }
    }

    public boolean hasJob(long id) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "jobs", "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    // Records a new job with its parts pending; false when the id is already known.
    public boolean insertJob(JSONObject job, int parts) throws JSONException {
        // One "pending" entry per part, for example parts 3 gives ["pending","pending","pending"].
        JSONArray states = new JSONArray();
        for (int i = 0; i < parts; i++) states.put("pending");
        ContentValues values = new ContentValues();
        // getLong throws JSONException when the job has no id, before anything is written.
        values.put("id", job.getLong("id"));
        // optString stores a missing recipient or body as empty text rather than NULL.
        values.put("recipient", job.optString("recipient"));
        values.put("body", job.optString("body"));
        values.put("part_states", states.toString());
        // The job starts as "unknown" at revision 1, above the default acked_revision of 0, so
        // queryJobs(true) reports it until it is acknowledged.
        values.put("state", "unknown");
        values.put("revision", 1);
        values.put("created_at", System.currentTimeMillis());
        // CONFLICT_IGNORE makes insertion return -1 for an id already present, leaving that row
        // untouched and giving false.
        return getWritableDatabase().insertWithOnConflict("jobs", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    // Sets one part from a sent (delivered false) or delivery (true) report; only a change raises
    // the revision.
    public void recordPartStatus(long id, int part, boolean delivered, boolean ok) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // The read of part_states and its rewrite happen in one transaction, so the states, the
        // job state and the revision change together.
        db.beginTransaction();
        try (Cursor c = db.rawQuery("SELECT part_states FROM jobs WHERE id=?", new String[]{String.valueOf(id)})) {
            // An unknown id, a part index out of range or an unchanged state returns without
            // setTransactionSuccessful, and endTransaction in finally then closes the transaction
            // with nothing written.
            if (!c.moveToFirst()) return;
            JSONArray states = new JSONArray(c.getString(0));
            if (part < 0 || part >= states.length()) return;
            // A failure wins over the report type, so a delivery report with ok false marks the
            // part "failed".
            String next = !ok ? "failed" : delivered ? "delivered" : "sent";
            // Repeating a report that leaves the part as it was changes nothing, so the revision
            // rises only on real changes.
            if (next.equals(states.getString(part))) return;
            states.put(part, next);
            // Example: parts ["sent","pending"] and an ok delivery report for part 0 give
            // ["delivered","pending"], job state "unknown", and a revision one higher.
            db.execSQL("UPDATE jobs SET part_states=?, state=?, revision=revision+1 WHERE id=?",
                    new Object[]{states.toString(), jobState(states), id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * "pending" and any unrecognised state count toward none of the tallies, so they keep a job
     * from reaching "sent" or "delivered".
     */
    static String jobState(JSONArray states) throws JSONException {
        int failed = 0, delivered = 0, sent = 0;
        for (int i = 0; i < states.length(); i++) {
            String state = states.getString(i);
            if (state.equals("failed")) failed++;
            else if (state.equals("delivered")) delivered++;
            else if (state.equals("sent")) sent++;
        }
        int parts = states.length();
        // With no parts, 0 failed equals 0 parts, so an empty array yields "failed".
        if (failed == parts) return "failed";
        // Any failure short of all parts gives "partial", so ["failed","delivered"] is "partial".
        if (failed > 0) return "partial";
        if (delivered == parts) return "delivered";
        // A mix of delivered and sent parts, such as ["delivered","sent"], counts as "sent".
        if (delivered + sent == parts) return "sent";
        return "unknown";
    }

    // Jobs newest first as receipts (id, state, revision); unackedOnly keeps those whose revision
    // is above the acknowledged one.
    public JSONArray queryJobs(boolean unackedOnly) throws JSONException {
        JSONArray out = new JSONArray();
        // Only fixed text is concatenated into the SQL. id DESC orders jobs created in the same
        // millisecond.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, state, revision FROM jobs"
                + (unackedOnly ? " WHERE revision > acked_revision" : "") + " ORDER BY created_at DESC, id DESC", null)) {
            while (c.moveToNext()) {
                out.put(new JSONObject().put("id", c.getLong(0)).put("state", c.getString(1)).put("revision", c.getLong(2)));
            }
        }
        return out;
    }

    public void markJobAcked(long id, long revision) {
        // MAX keeps acked_revision from moving backwards when an older acknowledgement arrives
        // late; an unknown id updates no row.
        getWritableDatabase().execSQL("UPDATE jobs SET acked_revision=MAX(acked_revision, ?) WHERE id=?",
                new Object[]{revision, id});
    }
}
