/*
 * Holds a bank parse result: kept questions, rejected count, and deleted-flagged count.
 */
package app.quiz;

import java.util.ArrayList;

public final class ImportStats {
    public final ArrayList<Question> items = new ArrayList<>();
    public int invalidCount;
    public int deletedCount;
}
