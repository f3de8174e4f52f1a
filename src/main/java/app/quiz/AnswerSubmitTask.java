/*
 * Records the user's choice for one queued question on a worker thread, through a Callable the
 * activity runs. Inside one database transaction it checks that the queue row is unchanged and
 * stores the answer once per row token. It then marks the row with the effective choice. After
 * the commit it re-reads the row, tops up the queue and returns the row with fresh progress in a
 * LoadResult.
 */
package app.quiz;

import cn.drateria.sooonpractice.MainActivity;

import java.util.concurrent.Callable;

public final class AnswerSubmitTask implements Callable<Object> {

    public final MainActivity activity;
    public final PracticeRound queueItem;
    public final int choice;
    public final long time;

    public AnswerSubmitTask(MainActivity x, PracticeRound q, int c, long t) {
        activity = x;
        queueItem = q;
        choice = c;
        time = t;
    }

    @Override
    public final Object call() {
        int choice = this.choice;
        LoadResult result = new LoadResult();
        PracticeQueue queue = activity.repo;
        AppDatabase db = queue.db;
        // The check, the answer insert and the row update commit together or not at all; the
        // finally block ends the transaction even when the queue has changed.
        db.getWritableDatabase().beginTransaction();
        try {
            PracticeRound row = queue.queryRow("seq=?", Long.toString(queueItem.seq));
            // The row is matched by seq and token, so a queue rebuilt since the question was shown
            // aborts the submit.
            if (row == null || !row.token.equals(queueItem.token))
                throw new IllegalStateException("队列已改变");
            // Only an unanswered row takes a choice; an answer already stored for the question wins.
            if (row.choice < 0) {
                int existing = db.getChoice(row.token);
                if (existing < 0)
                    db.recordAttempt(row.question, choice, time, row.token);
                else
                    choice = existing;
                // The choice=-1 condition repeats the unanswered check in SQL, so an existing
                // choice is never overwritten.
                db.getWritableDatabase()
                        .execSQL("UPDATE lite_queue SET choice=? WHERE seq=? AND choice=-1",
                                new Object[]{choice, row.seq});
            }
            db.getWritableDatabase().setTransactionSuccessful();
        } finally {
            db.getWritableDatabase().endTransaction();
        }
        // The row is read again after the commit, so the result shows the choice actually stored,
        // which can be an earlier one.
        PracticeRound updated = queue.queryRow("seq=?", Long.toString(queueItem.seq));
        // The queue is refilled once fewer than 4 questions remain pending.
        if (queue.queuedCount() < 4)
            queue.topUpQueue(false);
        result.row = updated;
        result.summary = activity.database.getStats();
        return result;
    }
}
