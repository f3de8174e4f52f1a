/*
 * Stores the quiz bank, per-question statistics, individual attempts and key/value settings in
 * SQLite, alongside tables for a practice pool, a seen set and a queued practice sequence. Imports
 * merge questions by their hash, keeping whichever copy has the later update time, and they record
 * the newest update time in meta. Each recorded attempt is keyed by a caller-supplied token, so
 * resubmitting the same token changes nothing. The attempt row and its stats counters are written
 * in one transaction. getStats reads these tables back into a ProgressState summary.
 */
package app.quiz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class AppDatabase extends SQLiteOpenHelper {
    public AppDatabase(Context c, String n, SQLiteDatabase.CursorFactory f, int v) {
        super(c, n, f, v);
    }

    @Override
    public final void onCreate(
            SQLiteDatabase d
    ) {
        // A fresh install gets the full schema here, including the indexes and lite tables that
        // onUpgrade adds for older files, so both lists must be kept in step.
        d.execSQL("CREATE TABLE questions(id TEXT PRIMARY KEY,text TEXT NOT NULL,options TEXT NOT NULL,answer INTEGER,category TEXT,domain INTEGER,source TEXT,updated TEXT,updated_ms INTEGER,deleted INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE stats(id TEXT PRIMARY KEY,attempts INTEGER DEFAULT 0,correct INTEGER DEFAULT 0,wrong INTEGER DEFAULT 0,elapsed INTEGER DEFAULT 0,last_at INTEGER DEFAULT 0,mastered INTEGER DEFAULT 0,favorite INTEGER DEFAULT 0)");
        d.execSQL("CREATE TABLE attempts(token TEXT PRIMARY KEY,id TEXT NOT NULL,day TEXT,at INTEGER,choice INTEGER,correct INTEGER,elapsed INTEGER,mode TEXT)");
        d.execSQL("CREATE INDEX attempt_day ON attempts(day)");
        d.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT)");
        d.execSQL("CREATE INDEX IF NOT EXISTS question_latest ON questions(deleted,updated_ms DESC)");
        d.execSQL("CREATE INDEX IF NOT EXISTS question_category ON questions(category,deleted)");
        d.execSQL("CREATE TABLE IF NOT EXISTS lite_pool(id TEXT PRIMARY KEY)");
        d.execSQL("CREATE TABLE IF NOT EXISTS lite_seen(id TEXT PRIMARY KEY)");
        d.execSQL("CREATE TABLE IF NOT EXISTS lite_queue(seq INTEGER PRIMARY KEY AUTOINCREMENT,cycle INTEGER NOT NULL,id TEXT NOT NULL,token TEXT UNIQUE NOT NULL,payload TEXT NOT NULL,choice INTEGER NOT NULL DEFAULT -1)");
    }

    @Override
    public final void onUpgrade(
            SQLiteDatabase d, int o, int n
    ) {
        // Every statement uses IF NOT EXISTS, so rerunning it over a database that already has
        // these objects is harmless.
        if (o < 2) {
            d.execSQL("CREATE INDEX IF NOT EXISTS question_latest ON questions(deleted,updated_ms DESC)");
            d.execSQL("CREATE INDEX IF NOT EXISTS question_category ON questions(category,deleted)");
            d.execSQL("CREATE TABLE IF NOT EXISTS lite_pool(id TEXT PRIMARY KEY)");
            d.execSQL("CREATE TABLE IF NOT EXISTS lite_seen(id TEXT PRIMARY KEY)");
            d.execSQL("CREATE TABLE IF NOT EXISTS lite_queue(seq INTEGER PRIMARY KEY AUTOINCREMENT,cycle INTEGER NOT NULL,id TEXT NOT NULL,token TEXT UNIQUE NOT NULL,payload TEXT NOT NULL,choice INTEGER NOT NULL DEFAULT -1)");
        }
    }

    public final ProgressState getStats() {
        ProgressState r = new ProgressState();
        // Counts only questions that are not deleted; the LEFT JOIN keeps questions with no stats
        // row, and they count as not attempted.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT count(*),sum(CASE WHEN s.attempts>0 THEN 1 ELSE 0 END) FROM questions q LEFT JOIN stats s ON s.id=q.id WHERE q.deleted=0", null)) {
            c.moveToFirst();
            r.totalQuestions = c.getInt(0);
            r.attemptedQuestions = c.getInt(1);
        }
        // Averages over every attempt ever stored; the fractional average is read with getLong, so
        // it is truncated to whole milliseconds.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT count(*),sum(correct),avg(elapsed) FROM attempts", null)) {
            c.moveToFirst();
            r.totalAttempts = c.getInt(0);
            r.correctAttempts = c.getInt(1);
            r.avgElapsed = c.getLong(2);
        }
        // Today is matched as the ISO date string, the same form recordAttempt writes into the day
        // column, using the device's current date.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT count(DISTINCT id),count(*) FROM attempts WHERE day=?", new String[]{LocalDate.now().toString()})) {
            c.moveToFirst();
            r.todayDistinct = c.getInt(0);
            r.todayAttempts = c.getInt(1);
        }
        return r;
    }

    public final synchronized void importBank(ImportStats items, boolean fromSync) {
        SQLiteDatabase d = getWritableDatabase();
        long seenLatest = 0;
        // Takes the newest parsed update time across the whole import, before any row is written.
        for (Question q : items.items) seenLatest = Math.max(seenLatest, Question.parseTimeMillis(q.updated));
        // Only imports from a sync are validated and may be rejected as a whole. For example, if
        // stored bank_latest is 2000 and the import's newest is 1500, the import throws; the
        // bundled bank goes ahead row by row and bank_latest stays 2000.
        if (fromSync) {
            QuestionBankParser.validateImport(items);
            long local = Long.parseLong(getMeta("bank_latest", "0"));
            if (seenLatest > 0 && local > seenLatest)
                throw new IllegalArgumentException("此渠道题库比本机旧，已保留当前题库");
        }
        d.beginTransaction();
        try {
            for (Question q : items.items) {
                long updated = Question.parseTimeMillis(q.updated);
                long old = 0;
                boolean exists = false;
                try (Cursor c = d.rawQuery("SELECT updated_ms FROM questions WHERE id=?", new String[]{q.hash})) {
                    if (c.moveToFirst()) {
                        exists = true;
                        old = c.getLong(0);
                    }
                }
                // keep the stored copy when it is newer than the imported one
                if (exists && old > updated) continue;
                // Equal timestamps fall through to here, so an import with the same update time
                // overwrites the stored row.
                ContentValues v = new ContentValues();
                v.put("id", q.hash);
                v.put("text", q.text);
                v.put("options", new JSONArray(q.options).toString());
                v.put("answer", q.answer);
                v.put("category", q.category);
                // Null becomes an empty string, and surrounding spaces are trimmed before the
                // case-insensitive alias comparison.
                String cat = q.category == null ? "" : q.category.trim();
                // index of the first category group containing a matching alias, or -1
                int domain = -1;
                for (int i = 0; i < QuestionBankParser.categories.length; i++) {
                    for (String alias : QuestionBankParser.categories[i])
                        if (alias.equalsIgnoreCase(cat)) {
                            domain = i;
                            break;
                        }
                    if (domain >= 0) break;
                }
                v.put("domain", domain);
                v.put("source", q.source);
                v.put("updated", q.updated);
                v.put("updated_ms", updated);
                v.put("deleted", q.deleted ? 1 : 0);
                // REPLACE on the hash key overwrites the whole row, including the deleted flag.
                d.insertWithOnConflict("questions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Only ever raises bank_latest, so an older import never lowers it. This write joins
            // the open transaction because it goes through the same helper.
            putMeta("bank_latest", Long.toString(Math.max(seenLatest, Long.parseLong(getMeta("bank_latest", "0")))));
            // Overwrites the rejected count from any earlier import, rather than adding to it.
            putMeta("bank_rejected", Integer.toString(items.invalidCount));
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    public final synchronized void recordAttempt(
            Question q,
            int choice,
            long elapsed,
            String token
    ) {
        // The choice must be a valid option index, and the token must be non-null and at most 128
        // characters.
        if (q.deleted || choice < 0 || choice >= q.options.size() || token == null || token.length() > 128)
            throw new IllegalArgumentException("无效作答");
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            int correct = choice == q.answer ? 1 : 0;
            // The elapsed time is clamped to zero through one hour. For example, 5,000,000 becomes
            // 3,600,000 and -5 becomes 0.
            long now = System.currentTimeMillis(), elapsedMs = Math.max(0L, Math.min(elapsed, 3600_000L));
            ContentValues a = new ContentValues();
            a.put("token", token);
            a.put("id", q.hash);
            a.put("day", LocalDate.now().toString());
            a.put("at", now);
            a.put("choice", choice);
            a.put("correct", correct);
            a.put("elapsed", elapsedMs);
            a.put("mode", "lite-practice");
            // an already used token means this attempt was recorded before
            if (d.insertWithOnConflict("attempts", null, a, SQLiteDatabase.CONFLICT_IGNORE) == -1) return;
            // Makes sure a stats row exists, so that the following UPDATE always has a row to
            // increment.
            d.execSQL("INSERT OR IGNORE INTO stats(id) VALUES(?)", new Object[]{q.hash});
            // Exactly one of correct and wrong grows by 1, because wrong is incremented by
            // 1-correct.
            d.execSQL("UPDATE stats SET attempts=attempts+1,correct=correct+?,wrong=wrong+?,elapsed=elapsed+?,last_at=? WHERE id=?", new Object[]{correct, 1 - correct, elapsedMs, now, q.hash});
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    public final boolean isFavorite(
            String id
    ) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT favorite FROM stats WHERE id=?", new String[]{id})) {
            // A question with no stats row counts as not a favorite.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    public final int getChoice(
            String token
    ) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT choice FROM attempts WHERE token=?", new String[]{token})) {
            // Returns -1 when no attempt with this token exists.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    public final String getMeta(
            String key,
            String fallback
    ) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : fallback;
        }
    }

    public final void putMeta(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // REPLACE makes this an upsert, so a key holds only its latest value.
        getWritableDatabase().insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public final Question getQuestion(
            String id
    ) {
        // The column order here must match the positions that readQuestion reads.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,text,options,answer,category,source,updated,deleted FROM questions WHERE id=?", new String[]{id})) {
            return c.moveToFirst() ? readQuestion(c) : null;
        }
    }

    /**
     * Reads by position: 1 text, 2 options JSON array, 3 answer, 4 category, 5 source, 6 updated,
     * 7 deleted flag; column 0 is not read. A stored options value that is not valid JSON is
     * rethrown as IllegalStateException.
     */
    public static Question readQuestion(
            Cursor c
    ) {
        try {
            JSONArray arr = new JSONArray(c.getString(2));
            ArrayList<String> opts = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) opts.add(arr.getString(i));
            return new Question(c.getString(1), opts, c.getInt(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(7) != 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
