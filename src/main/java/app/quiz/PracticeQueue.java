/*
 * Keeps a persistent practice queue in SQLite tables and meta keys. A pool holds the question ids
 * the filter selects. A queue holds numbered rows, each a snapshot of one question with its option
 * order. A seen set stops a question repeating within a cycle. Two meta counters steer it: the
 * cursor is the row being shown and the frontier is the furthest row reached, so rows above the
 * frontier are upcoming and rows at or below it are history. reset or randomStart sets the state
 * up; nextRow, resumeOrNext and advance move through rows, topUpQueue refills upcoming rows, and
 * rollDay drops unshown rows when the date changes.
 */
package app.quiz;

import android.content.ContentValues;
import android.database.Cursor;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeQueue {
    /**
     * KEY_CURSOR, KEY_FRONTIER and KEY_CYCLE are stored as decimal text through writeLong; the
     * other keys hold plain text or JSON.
     */
    private static final String KEY_CURSOR = "lite_cursor";
    private static final String KEY_FRONTIER = "lite_frontier";
    private static final String KEY_CYCLE = "lite_cycle";
    private static final String KEY_DAY = "lite_day";
    private static final String KEY_FILTER = "lite_filter";
    private static final String KEY_INITIALIZED = "lite_initialized";
    /**
     * Older format: a JSON object with an items array and a cursor index, read by
     * restoreLegacySession and then replaced by an empty object.
     */
    private static final String KEY_SESSION = "session";
    /**
     * topUpQueue refills only when fewer than BATCH rows wait above the frontier, then asks for
     * enough ids to reach PREFETCH: 1 row waiting asks for 19 more.
     */
    private static final int BATCH = 4;
    private static final int PREFETCH = 20;

    public final AppDatabase db;
    public PracticeQueue(AppDatabase database) { db = database; }

    /**
     * The whole restart runs in one transaction, so a failure part way leaves the previous queue
     * and counters as they were.
     */
    public final void randomStart(PracticeSettings filter) {
        db.getWritableDatabase().beginTransaction();
        try { reset(filter); db.putMeta(KEY_SESSION, "{}"); topUpQueue(false); db.getWritableDatabase().setTransactionSuccessful();
        } finally { db.getWritableDatabase().endTransaction(); }
    }

    public final PracticeRound resumeOrNext() {
        restoreLegacySession();
        // If the frontier row is still unanswered (choice below zero) it is shown again; otherwise
        // the cursor jumps to the frontier so nextRow moves past it.
        PracticeRound current = queryRow("seq=?", Long.toString(readLong(KEY_FRONTIER)));
        if (current != null && current.choice < 0) return advance(current);
        writeLong(KEY_CURSOR, readLong(KEY_FRONTIER));
        return nextRow();
    }

    /**
     * Returns the row after the cursor, or null when none exists even after refilling.
     */
    public final PracticeRound nextRow() {
        rollDay(LocalDate.now().toString());
        long cursor = readLong(KEY_CURSOR), frontier = readLong(KEY_FRONTIER);
        // At or beyond the frontier the user is leaving the newest row, so an exhausted pool may
        // start a new cycle even if that row is unanswered.
        topUpQueue(cursor >= frontier);
        PracticeRound next = advance(queryRow("seq>? ORDER BY seq LIMIT 1", Long.toString(readLong(KEY_CURSOR))));
        // advance may have raised the frontier, which shrinks the upcoming count, so refill again.
        if (queuedCount() < BATCH) topUpQueue(false);
        return next;
    }

    /**
     * Does nothing while the stored day matches; on a new day, upcoming rows are discarded and
     * picked again from the current pool.
     */
    public final void rollDay(String today) {
        if (today.equals(db.getMeta(KEY_DAY, ""))) return;
        db.getWritableDatabase().beginTransaction();
        try {
            long frontier = readLong(KEY_FRONTIER);
            // Frees the ids of discarded current-cycle rows from the seen set so they can be
            // picked again; it must run before the next DELETE, because the subquery finds those
            // rows in lite_queue.
            db.getWritableDatabase().execSQL("DELETE FROM lite_seen WHERE id IN (SELECT id FROM lite_queue WHERE seq>? AND cycle=?)", new Object[]{frontier, readLong(KEY_CYCLE)});
            db.getWritableDatabase().execSQL("DELETE FROM lite_queue WHERE seq>?", new Object[]{frontier});
            db.putMeta(KEY_DAY, today);
            topUpQueue(false); db.getWritableDatabase().setTransactionSuccessful();
        } finally { db.getWritableDatabase().endTransaction(); }
    }

    /**
     * Makes the given row current; the frontier never moves down, so stepping back to an older row
     * leaves it in place. Null passes through unchanged.
     */
    public final PracticeRound advance(PracticeRound current) {
        if (current == null) return null;
        writeLong(KEY_CURSOR, current.seq);
        writeLong(KEY_FRONTIER, Math.max(current.seq, readLong(KEY_FRONTIER)));
        // Trims history to about 100 rows behind the frontier: with frontier 250, rows below 150
        // are deleted.
        db.getWritableDatabase().execSQL("DELETE FROM lite_queue WHERE seq<?", new Object[]{readLong(KEY_FRONTIER) - 100});
        return current;
    }

    /**
     * Adds fresh rows above the frontier until the queue holds up to PREFETCH upcoming rows,
     * starting a new cycle when every pool question has been seen.
     */
    public final void topUpQueue(boolean forceNewCycle) {
        int queued = queuedCount();
        if (queued >= BATCH) return;
        int available;
        // Counts pool questions that still exist; with none, nothing can be queued, so it returns
        // before any cycle logic.
        Cursor counter = db.getWritableDatabase().rawQuery("SELECT count(*) FROM lite_pool p JOIN questions q ON p.id=q.id WHERE q.deleted=0", null);
        try { counter.moveToFirst(); available = counter.getInt(0); } finally { counter.close(); }
        if (available == 0) return;
        ArrayList<String> ids = pickIds(PREFETCH - queued);
        // No unseen ids and nothing waiting means the current cycle is used up.
        if (ids.isEmpty() && queued == 0) {
            PracticeRound frontier = queryRow("seq=?", Long.toString(readLong(KEY_FRONTIER)));
            // Keep the current cycle while its frontier question is still unanswered.
            if (!forceNewCycle && frontier != null && frontier.choice < 0) return;
            // A new cycle clears the seen set and bumps the counter, which also switches pickIds
            // to random order.
            db.getWritableDatabase().execSQL("DELETE FROM lite_seen"); writeLong(KEY_CYCLE, readLong(KEY_CYCLE) + 1); ids = pickIds(PREFETCH);
        }
        db.getWritableDatabase().beginTransaction();
        try {
            // Each question gets a fresh random option order, a new token and no choice (-1); ids
            // whose question has vanished or been deleted since picking are skipped.
            for (String id : ids) { Question q = db.getQuestion(id); if (q != null && !q.deleted) enqueue(q, q.shuffledOrder(new Random()), UUID.randomUUID().toString(), -1); }
            db.getWritableDatabase().setTransactionSuccessful();
        } finally { db.getWritableDatabase().endTransaction(); }
    }

    /**
     * Returns up to maximum undeleted pool ids not in lite_seen. Only cycle 0 uses the filter's
     * named order, with ties broken by id. The time-based order divides elapsed time by attempts,
     * with attempts clamped to at least 1, so an untried question sorts as 0.
     */
    public final ArrayList<String> pickIds(int maximum) {
        String order = readLong(KEY_CYCLE) > 0 ? "random()" : switch (loadFilter().order) {
            case "最新优先" -> "q.updated_ms DESC,q.id";
            case "最久未练" -> "coalesce(s.last_at,0),q.id";
            case "错误较多" -> "coalesce(s.wrong,0) DESC,q.id";
            case "用时较长" -> "(1.0*coalesce(s.elapsed,0)/max(coalesce(s.attempts,0),1)) DESC,q.id";
            default -> "random()";
        };
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = db.getWritableDatabase().rawQuery("SELECT q.id FROM lite_pool p JOIN questions q ON q.id=p.id LEFT JOIN stats s ON s.id=q.id WHERE q.deleted=0 AND NOT EXISTS (SELECT 1 FROM lite_seen used WHERE used.id=q.id) ORDER BY " + order + " LIMIT ?", new String[]{Integer.toString(maximum)});
        try { while (cursor.moveToNext()) ids.add(cursor.getString(0)); } finally { cursor.close(); }
        return ids;
    }

    /**
     * Stores a self-contained snapshot of the text, options, answer and option order, so a row
     * displays the same even if the question changes later, and returns the new seq that rows are
     * ordered by. The hash is also marked seen, and OR IGNORE makes a repeat harmless.
     */
    public final long enqueue(Question q, int[] order, String token, int choice) {
        ContentValues row = new ContentValues();
        row.put("cycle", readLong(KEY_CYCLE)); row.put("id", q.hash); row.put("token", token);
        try {
            row.put("payload", new JSONObject().put("text", q.text).put("options", new JSONArray(q.options)).put("answer", q.answer)
                    .put("category", q.category).put("source", q.source).put("updated", q.updated).put("order", new JSONArray(order)).toString());
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        row.put("choice", choice); long seq = db.getWritableDatabase().insertOrThrow("lite_queue", null, row);
        db.getWritableDatabase().execSQL("INSERT OR IGNORE INTO lite_seen(id) VALUES(?)", new Object[]{q.hash});
        return seq;
    }

    public final PracticeRound loadCursorRow() { return queryRow("seq=?", Long.toString(readLong(KEY_CURSOR))); }
    /**
     * where is spliced into the SQL and may carry ORDER BY and LIMIT; only the first matching row
     * is read, and null means no match.
     */
    public final PracticeRound queryRow(String where, String... args) {
        Cursor cursor = db.getWritableDatabase().rawQuery("SELECT seq,cycle,token,payload,choice FROM lite_queue WHERE " + where, args);
        try { return cursor.moveToFirst() ? readRow(cursor) : null; } finally { cursor.close(); }
    }

    /**
     * Rebuilds a round from its snapshot with the row's seq and token; the rebuilt question
     * is never marked deleted. A payload lacking text, options, answer or order ends in
     * IllegalStateException.
     */
    public static PracticeRound readRow(Cursor cursor) {
        try {
            PracticeRound row = new PracticeRound(); row.seq = cursor.getLong(0); row.token = cursor.getString(2); row.choice = cursor.getInt(4);
            JSONObject payload = new JSONObject(cursor.getString(3)); ArrayList<String> options = new ArrayList<>();
            JSONArray array = payload.getJSONArray("options"); for (int index = 0; index < array.length(); index++) options.add(array.getString(index));
            row.question = new Question(payload.getString("text"), options, payload.getInt("answer"), payload.optString("category"), payload.optString("source"), payload.optString("updated"), false);
            JSONArray order = payload.getJSONArray("order"); row.order = new int[order.length()]; for (int index = 0; index < order.length(); index++) row.order[index] = order.getInt(index);
            return row;
        } catch (JSONException corrupt) { throw new IllegalStateException("队列快照损坏", corrupt); }
    }

    /**
     * Upcoming rows are those with seq above the frontier.
     */
    public final int queuedCount() {
        Cursor cursor = db.getWritableDatabase().rawQuery("SELECT count(*) FROM lite_queue WHERE seq>?", new String[]{Long.toString(readLong(KEY_FRONTIER))});
        try { cursor.moveToFirst(); return cursor.getInt(0); } finally { cursor.close(); }
    }

    /**
     * Opens no transaction of its own, so callers wrap it. Setting KEY_INITIALIZED stops
     * restoreLegacySession from reading the old session again.
     */
    public final void reset(PracticeSettings filter) {
        db.getWritableDatabase().execSQL("DELETE FROM lite_queue"); db.getWritableDatabase().execSQL("DELETE FROM lite_seen"); fillPool(filter);
        writeLong(KEY_CURSOR, 0); writeLong(KEY_FRONTIER, 0); writeLong(KEY_CYCLE, 0);
        db.putMeta(KEY_FILTER, filter.toJson()); db.putMeta(KEY_DAY, LocalDate.now().toString()); db.putMeta(KEY_INITIALIZED, "1");
    }

    /**
     * The filter's clause and args are spliced into the insert and may refer to stats columns
     * through alias s.
     */
    public final void fillPool(PracticeSettings filter) {
        WhereClause where = filter.buildWhere();
        db.getWritableDatabase().execSQL("DELETE FROM lite_pool"); db.getWritableDatabase().execSQL("INSERT INTO lite_pool(id) SELECT q.id FROM questions q LEFT JOIN stats s ON q.id=s.id WHERE " + where.clause, where.args);
    }

    public final PracticeSettings loadFilter() { return PracticeSettings.fromJson(db.getMeta(KEY_FILTER, "{}")); }
    /**
     * A missing key reads as 0, and malformed text also yields 0.
     */
    public final long readLong(String key) { try { return Long.parseLong(db.getMeta(key, "0")); } catch (NumberFormatException malformed) { return 0L; } }
    public final void writeLong(String key, long value) { db.putMeta(key, Long.toString(value)); }

    /**
     * Once initialized, it only rolls the day and refills. Otherwise it converts the old session,
     * or starts fresh when the session has no items or its JSON is broken.
     */
    public final void restoreLegacySession() {
        if ("1".equals(db.getMeta(KEY_INITIALIZED, ""))) { rollDay(LocalDate.now().toString()); topUpQueue(false); return; }
        try {
            JSONObject session = new JSONObject(db.getMeta(KEY_SESSION, "{}"));
            JSONArray items = session.optJSONArray("items"); int anchor = session.optInt("cursor", 0);
            if (items == null || items.length() == 0) { randomStart(loadFilter()); rollDay(LocalDate.now().toString()); topUpQueue(false); return; }
            db.getWritableDatabase().beginTransaction();
            try {
                // Converted rows go into a pool built from a default filter, all inside one
                // transaction.
                reset(new PracticeSettings()); long cursor = 0;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index); if (item == null) continue;
                    Question q = db.getQuestion(item.optString("id")); if (q == null || q.deleted) continue;
                    int[] order = q.shuffledOrder(new Random()); String token = UUID.randomUUID().toString(); JSONArray saved = item.optJSONArray("order");
                    // Reuse the saved option order only if the question is unchanged and the order is a valid permutation.
                    if (Question.sha256Hex(q.options.toString() + q.answer).equals(item.optString("revision")) && saved != null && saved.length() == order.length) {
                        HashSet<Integer> used = new HashSet<>(); boolean valid = true;
                        // A valid order holds each position from 0 to length-1 exactly once:
                        // [2,0,1] passes, while [0,0,1] or [0,3,1] fail.
                        for (int i = 0; i < order.length; i++) { int position = saved.optInt(i, -1); if (position < 0 || position >= order.length || !used.add(position)) valid = false; }
                        // The saved token is kept only together with the saved order, so getChoice
                        // can find the earlier answer.
                        if (valid) { for (int i = 0; i < order.length; i++) order[i] = saved.optInt(i); token = item.optString("token", token); }
                    }
                    // cursor ends at the last row whose index is at or before the old anchor, or
                    // that is already answered: with anchor 1 and item 3 answered, it is item 3's
                    // seq.
                    int choice = db.getChoice(token); long seq = enqueue(q, order, token, choice); if (index <= anchor || choice >= 0) cursor = seq;
                }
                // Cursor and frontier both land on that row, so only converted items after it
                // count as upcoming.
                writeLong(KEY_CURSOR, cursor); writeLong(KEY_FRONTIER, cursor); db.putMeta(KEY_SESSION, "{}"); db.getWritableDatabase().setTransactionSuccessful();
            } finally { db.getWritableDatabase().endTransaction(); }
            rollDay(LocalDate.now().toString()); topUpQueue(false);
        } catch (JSONException corrupt) { randomStart(loadFilter()); rollDay(LocalDate.now().toString()); topUpQueue(false); }
    }

}
