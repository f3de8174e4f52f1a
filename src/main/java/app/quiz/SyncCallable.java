/*
 * Runs one background job chosen by mode and returns its result from call. Mode 0 returns the
 * saved cursor row. Mode 1 imports the bundled question bank once and returns stats. Mode 2
 * resumes the saved row or loads the next question. Mode 3 loads the next question, and any other
 * mode downloads the bank over HTTPS, imports it, rebuilds the practice queue and returns a
 * summary message. All modes work through the activity's database and repo, so they share the
 * stored bank, meta values and queue state with the UI.
 */
package app.quiz;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.drateria.sooonpractice.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class SyncCallable implements Callable {
    /**
     * Selects the job in call; any value other than 0–3 runs the download.
     */
    public final int mode;
    public final MainActivity activity;

    public SyncCallable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        // Stays empty unless the download reports invalid entries.
        String suffix = "";
        switch (mode) {
            case 0:
                return activity.repo.loadCursorRow();
            case 1:
                // The seed_loaded meta flag makes the asset import happen once. It is written only
                // after importBank returns, so a failed import is tried again on the next run.
                if (!"1".equals(activity.database.getMeta("seed_loaded", ""))) {
                    try (InputStream seed = activity.getAssets().open("qb.json")) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        // The whole asset is read into memory in 8 KiB chunks before being decoded
                        // as UTF-8 in one piece, so multi-byte characters split across chunks
                        // still decode correctly.
                        byte[] chunk = new byte[8192];
                        while (true) {
                            int read = seed.read(chunk);
                            if (read == -1) {
                                break;
                            }
                            buffer.write(chunk, 0, read);
                        }
                        // The second argument is false here and true for the network sync.
                        activity.database.importBank(QuestionBankParser.parseQuestionBank(buffer.toString("UTF-8")), false);
                    }
                    activity.database.putMeta("seed_loaded", "1");
                }
                // Runs whether or not the seed was loaded on this call.
                activity.repo.restoreLegacySession();
                return activity.database.getStats();
            case 2:
                PracticeRound cursorRow = activity.repo.loadCursorRow();
                // Falls back to loadNextQuestion when no cursor row is stored.
                return cursorRow == null ? activity.loadNextQuestion() : cursorRow;
            case 3:
                return activity.loadNextQuestion();
            default:
                AppDatabase database = activity.database;
                // The starting address goes through requireHttpsUrl, as does every redirect target
                // below.
                URI uri = QuestionBankParser.requireHttpsUrl("https://raw.githubusercontent.com/example-user/practice-about-dev/main/app/battle-simulate/react-app/public/assets/qb.json");
                // Redirects are followed by hand, at most five hops
                for (int attempt = 0; attempt < 5; attempt++) {
                    // Each pass opens one connection, so there are five connections in all; if all
                    // five return redirects, the loop ends and the too-many-redirects error is
                    // thrown.
                    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                    // Automatic following is off so that each Location value can be resolved and
                    // checked before it is requested.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(18000);
                    connection.setRequestProperty("Accept", "application/vnd.github.raw+json, application/json");
                    connection.setRequestProperty("User-Agent", "SooonPracticeLite/0.2.7");
                    connection.setUseCaches(false);
                    try {
                        int responseCode = connection.getResponseCode();
                        // A 3xx response only updates uri; this connection is closed after the if,
                        // and the next pass requests the new address. Location is resolved against
                        // the current uri, so a relative value such as /x keeps the current host.
                        if (responseCode >= 300 && responseCode < 400) {
                            String headerField = connection.getHeaderField("Location");
                            if (headerField == null) {
                                throw new IOException("重定向缺少目标");
                            }
                            uri = QuestionBankParser.requireHttpsUrl(uri.resolve(headerField).toString());
                        } else {
                            if (responseCode != 200) {
                                // Any other non-200 status, such as 404, fails with the host and
                                // the code.
                                throw new IOException(uri.getHost() + " HTTP " + responseCode);
                            }
                            // 20971520 is 20 × 1024 × 1024 bytes. A response with no declared
                            // length reports -1 and passes this check, so the running total below
                            // enforces the same cap.
                            if (connection.getContentLengthLong() > 20971520) {
                                throw new IOException("题库超过20MB限制");
                            }
                            InputStream inputStream = connection.getInputStream();
                            try {
                                ByteArrayOutputStream body = new ByteArrayOutputStream();
                                try {
                                    byte[] chunk = new byte[16384];
                                    // 60000000000 ns is 60 s for the whole body. The deadline is
                                    // only checked between reads; a single stalled read is bounded
                                    // by the 18 s read timeout instead.
                                    long deadline = System.nanoTime() + 60000000000L;
                                    while (true) {
                                        int read = inputStream.read(chunk);
                                        if (read == -1) {
                                            // At end of stream, the body is decoded and the stream
                                            // and connection are released before parsing and
                                            // database work start.
                                            String json = body.toString(StandardCharsets.UTF_8.name());
                                            body.close();
                                            inputStream.close();
                                            connection.disconnect();
                                            ImportStats importStats = QuestionBankParser.parseQuestionBank(json);
                                            // Validation runs before importBank, so a bank that
                                            // fails it throws without being written.
                                            QuestionBankParser.validateImport(importStats);
                                            database.importBank(importStats, true);
                                            // Sync meta values are recorded only after a
                                            // successful import.
                                            database.putMeta("last_sync", LocalDateTime.now().toString());
                                            database.putMeta("last_channel", "raw.githubusercontent.com");
                                            StringBuilder message = new StringBuilder("已同步 · ");
                                            // Counts all non-deleted questions after the import.
                                            // The manual catch closes the cursor and attaches any
                                            // close failure as suppressed before rethrowing.
                                            Cursor cursor = database.getReadableDatabase().rawQuery("SELECT count(*) FROM questions WHERE deleted=0", null);
                                            int count;
                                            try {
                                                cursor.moveToFirst();
                                                count = cursor.getInt(0);
                                            } catch (Throwable cursorError) {
                                                try {
                                                    cursor.close();
                                                } catch (Throwable closeError) {
                                                    cursorError.addSuppressed(closeError);
                                                }
                                                throw cursorError;
                                            }
                                            cursor.close();
                                            StringBuilder countMessage = message.append(count).append(" 题");
                                            if (importStats.invalidCount > 0) {
                                                // With 1200 questions and 3 invalid entries, the
                                                // result reads "已同步 · 1200 题 · 隔离 3 条异常".
                                                suffix = " · 隔离 " + importStats.invalidCount + " 条异常";
                                            }
                                            String result = countMessage.append(suffix).toString();
                                            PracticeQueue practiceQueue = activity.repo;
                                            SQLiteOpenHelper queueDb = practiceQueue.db;
                                            // Drop unanswered queue entries and rebuild the queue against the new bank
                                            queueDb.getWritableDatabase().beginTransaction();
                                            try {
                                                // Must run before the next delete, because it finds
                                                // the current cycle's unanswered ids through
                                                // lite_queue, and those rows are gone afterwards.
                                                queueDb.getWritableDatabase().execSQL("DELETE FROM lite_seen WHERE id IN (SELECT id FROM lite_queue WHERE choice=-1 AND cycle=?)", new Object[]{practiceQueue.readLong("lite_cycle")});
                                                queueDb.getWritableDatabase().execSQL("DELETE FROM lite_queue WHERE choice=-1");
                                                PracticeSettings filter = practiceQueue.loadFilter();
                                                // The queue is rebuilt from the saved filter, not
                                                // from the activity's in-memory config.
                                                practiceQueue.fillPool(filter);
                                                PracticeRound lastAnswered = practiceQueue.queryRow("choice>=0 ORDER BY seq DESC LIMIT 1");
                                                // Cursor and frontier are both set to the seq of the
                                                // newest answered row that remains, or to 0 if there
                                                // is none.
                                                practiceQueue.writeLong("lite_cursor", lastAnswered == null ? 0L : lastAnswered.seq);
                                                practiceQueue.writeLong("lite_frontier", lastAnswered != null ? lastAnswered.seq : 0L);
                                                practiceQueue.topUpQueue(false);
                                                // Everything from the first delete through topUpQueue
                                                // commits together; an exception before this line
                                                // makes endTransaction roll the queue back.
                                                queueDb.getWritableDatabase().setTransactionSuccessful();
                                            } finally {
                                                queueDb.getWritableDatabase().endTransaction();
                                            }
                                            // Refreshed after the commit so the activity's
                                            // progress reflects the newly imported bank.
                                            activity.progress = activity.database.getStats();
                                            return result;
                                        } else if (System.nanoTime() > deadline || Thread.currentThread().isInterrupted()) {
                                            // A timeout or an interrupt leaves the loop and
                                            // reaches the timed-out-or-cancelled IOException
                                            // below.
                                            break;
                                        } else {
                                            // Checked before writing, so the buffer never grows
                                            // past 20 MiB.
                                            if (body.size() + read > 20971520) {
                                                throw new IOException("题库超过20MB限制");
                                            }
                                            body.write(chunk, 0, read);
                                        }
                                    }
                                    throw new IOException("下载已超时或取消");
                                } catch (Throwable readError) {
                                    try {
                                        body.close();
                                    } catch (Throwable closeError) {
                                        readError.addSuppressed(closeError);
                                    }
                                    throw readError;
                                }
                            } catch (Throwable streamError) {
                                try {
                                    inputStream.close();
                                } catch (Throwable closeError) {
                                    streamError.addSuppressed(closeError);
                                }
                                throw streamError;
                            }
                        }
                        // Reached only after a redirect; frees this connection before the next
                        // pass.
                        connection.disconnect();
                    } catch (Throwable connectionError) {
                        // Any failure, including the IOExceptions above, disconnects and
                        // propagates out of call.
                        connection.disconnect();
                        throw connectionError;
                    }
                }
                throw new IOException("重定向次数过多");
        }
    }
}
