/*
 * Runs background work for the main activity, selected by mode. Mode 0 obtains the current queue
 * row from the wrapped callable and gathers the data the practice screen needs. Any other mode
 * treats the payload as a question id and flips that question's favorite flag.
 */
package app.quiz;

import android.database.sqlite.SQLiteDatabase;

import cn.drateria.sooonpractice.MainActivity;

import java.util.concurrent.Callable;

public final class TaskCallable implements Callable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public TaskCallable(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final Object call() throws Exception {
        switch (mode) {
            case 0: {
                Callable cb = (Callable) payload;
                LoadResult r = new LoadResult();
                r.row = (PracticeRound) cb.call();
                r.summary = activity.database.getStats();
                PracticeQueue repo = activity.repo;
                // Set while the cursor sits behind the frontier, on a row from history.
                r.behindFrontier = repo.readLong("lite_cursor") < repo.readLong("lite_frontier");
                // Set when a queue row with a seq below the cursor can be stepped back to.
                r.hasPrevious = repo.queryRow("seq<? ORDER BY seq DESC LIMIT 1", new String[]{Long.toString(repo.readLong("lite_cursor"))}) != null;
                // Without a question, favorite stays false and no lookup is made.
                r.favorite = r.row != null && activity.database.isFavorite(r.row.question.hash);
                return r;
            }
            default: {
                String id = (String) payload;
                AppDatabase db = activity.database;
                SQLiteDatabase w = db.getWritableDatabase();
                // Creates a stats row if none exists, so the toggle below always finds a row to
                // update.
                w.execSQL("INSERT OR IGNORE INTO stats(id) VALUES(?)", new Object[]{id});
                // 1-favorite flips 0 to 1 and 1 to 0; the re-read value returned below reflects
                // the new state.
                w.execSQL("UPDATE stats SET favorite=1-favorite WHERE id=?", new Object[]{id});
                return db.isFavorite(id);
            }
        }
    }
}
