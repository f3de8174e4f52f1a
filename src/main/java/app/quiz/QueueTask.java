/*
 * A Callable that runs one action chosen by kind. 0 goes to the next row, 1 steps back one row, 2
 * returns the current frontier row, and any other value reads statistics. owner is cast to
 * PracticeQueue or AppDatabase to match the kind.
 */
package app.quiz;

import java.util.concurrent.Callable;

public final class QueueTask implements Callable {
    public final int kind;
    public final Object owner;

    public QueueTask(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final Object call() {
        switch (kind) {
            case 0: return ((PracticeQueue) owner).nextRow();
            case 1: {
                PracticeQueue queue = (PracticeQueue) owner;
                // Stepping back makes the row just before the cursor current; the frontier is
                // untouched, so nextRow later walks forward through history.
                PracticeRound row = queue.queryRow("seq<? ORDER BY seq DESC LIMIT 1", Long.toString(queue.readLong("lite_cursor")));
                if (row != null) queue.writeLong("lite_cursor", row.seq);
                // At the oldest row there is nothing earlier, so the current row is returned
                // again.
                return row != null ? row : queue.loadCursorRow();
            }
            case 2: {
                PracticeQueue queue = (PracticeQueue) owner;
                PracticeRound current = queue.queryRow("seq=?", Long.toString(queue.readLong("lite_frontier")));
                return current == null ? queue.resumeOrNext() : queue.advance(current);
            }
            default: return ((AppDatabase) owner).getStats();
        }
    }
}
