/*
 * Callable whose mode picks the work: mode 0 returns the number of questions matching the filter,
 * and any other mode applies the filter to the repository and returns what it loads.
 */
package app.quiz;

import android.database.Cursor;

import cn.drateria.sooonpractice.MainActivity;

import java.util.concurrent.Callable;

public final class QueryCallable implements Callable {
    public final int mode;
    public final MainActivity activity;
    public final PracticeSettings query;

    public QueryCallable(MainActivity activity, PracticeSettings query, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.query = query;
    }

    @Override public Object call() {
        switch (mode) {
            case 0 -> {
                WhereClause where = query.buildWhere();
                // The filter's clause is concatenated into the SQL while its values stay in
                // where.args as bound parameters, and the LEFT JOIN keeps questions that have no
                // stats row in the count.
                String sql = "SELECT count(*) FROM questions q LEFT JOIN stats s ON s.id=q.id WHERE " + where.clause;
                try (Cursor cursor = activity.database.getReadableDatabase().rawQuery(sql, where.args)) {
                    // count(*) always yields exactly one row, so moveToFirst succeeds, and
                    // try-with-resources closes the cursor even if getInt throws.
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                }
            }
            default -> {
                activity.repo.randomStart(query);
                return activity.repo.nextRow();
            }
        }
    }

}
