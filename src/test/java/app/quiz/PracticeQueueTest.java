/*
 * Robolectric unit tests for practice filtering, queue movement, attempt recording and import
 * rules. Questions are built with question, loaded through bank, and then observed in two ways:
 * through PracticeQueue and AppDatabase calls, and through raw SQL on lite_pool and stats. Each
 * test builds its own questions, so no test relies on rows written by another.
 */
package app.quiz;

import static org.junit.Assert.*;

import android.database.Cursor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Filters, queue order and moves, attempts and stats, on an in-memory database. */
@RunWith(RobolectricTestRunner.class)
public class PracticeQueueTest {
    /**
     * JUnit creates a new test object for each test method, so every test gets a fresh database
     * and queue.
     */
    final AppDatabase database = new AppDatabase(RuntimeEnvironment.getApplication(), null, null, 2);
    /**
     * The queue wraps the same database, so pool and queue tables written by it are visible
     * through database.getReadableDatabase().
     */
    final PracticeQueue queue = new PracticeQueue(database);

    /**
     * Every test question has three options with index 0 correct, so choice 0 is recorded as right
     * and choice 1 as wrong.
     */
    static Question question(String text, String category, String updated, boolean deleted) {
        return new Question(text, new ArrayList<>(List.of("甲", "乙", "丙")), 0, category, "", updated, deleted);
    }

    /**
     * Each call imports a separate batch, and earlier batches stay: the queue test calls this six
     * times and all six questions are queued.
     */
    void bank(Question... questions) {
        ImportStats stats = new ImportStats();
        stats.items.addAll(List.of(questions));
        database.importBank(stats, false);
    }

    /**
     * The pool texts are sorted by text, so the comparison checks membership and not queue order.
     */
    List<String> pool(PracticeSettings settings) {
        queue.fillPool(settings);
        List<String> texts = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().rawQuery("SELECT q.text FROM lite_pool p JOIN questions q ON q.id=p.id ORDER BY q.text", null)) {
            while (cursor.moveToNext()) texts.add(cursor.getString(0));
        }
        return texts;
    }

    @Test
    public void filtersPickThePoolAndSettingsAreClamped() {
        // A is stamped with the current time so that the days filter can match it; B and C carry
        // old stamps.
        Question a = question("A 今天", "数学", Instant.now().toString(), false), b = question("B 旧", "历史", "2020-01-01", false);
        // D is deleted, so no filter below may ever return it.
        bank(a, b, question("C 三角", "数学", "2020-01-02", false), question("D 删", "数学", "", true));
        // A gets a right answer and B a wrong one, so A is at 100% and B at 0% accuracy, while C
        // stays unattempted.
        database.recordAttempt(a, 0, 1000, "t1");
        database.recordAttempt(b, 1, 1000, "t2");
        // Favourites live in the stats table, keyed by the question's hash.
        database.getWritableDatabase().execSQL("UPDATE stats SET favorite=1 WHERE id=?", new Object[]{a.hash});
        assertEquals(List.of("A 今天", "B 旧", "C 三角"), pool(new PracticeSettings()));
        // The first entry of each row is the filter JSON and the rest are the expected texts. For
        // example, accuracy 50 keeps only B: A's 100% is above the limit, and C has no attempts to
        // rate.
        String[][] cases = {{"{\"state\":\"未做\"}", "C 三角"}, {"{\"state\":\"做过\"}", "A 今天", "B 旧"},
                {"{\"state\":\"错题\"}", "B 旧"}, {"{\"favorite\":true}", "A 今天"},
                {"{\"categories\":[\"数学\"]}", "A 今天", "C 三角"}, {"{\"keyword\":\"三角\"}", "C 三角"},
                {"{\"days\":1}", "A 今天"}, {"{\"accuracy\":50}", "B 旧"}};
        // The filter JSON doubles as the assertion message, so a failure names the case.
        for (String[] filter : cases)
            assertEquals(filter[0], List.of(filter).subList(1, filter.length), pool(PracticeSettings.fromJson(filter[0])));

        // The expectations show how out-of-range input is clamped. An unknown state falls back to
        // 全部, days is capped at 3650, and a negative accuracy becomes -1. A 600-character keyword
        // is cut to 512, repeated categories keep their first position, and the 121-character
        // category is dropped.
        PracticeSettings clamped = PracticeSettings.fromJson("{\"state\":\"别的\",\"order\":\"最新优先\",\"days\":5000,\"accuracy\":-7,"
                + "\"keyword\":\"" + "字".repeat(600) + "\",\"categories\":[\"乙\",\"甲\",\"乙\",\"" + "长".repeat(121) + "\"]}");
        assertEquals("全部", clamped.state);
        assertEquals("最新优先", clamped.order);
        assertEquals(3650, clamped.days);
        assertEquals(-1, clamped.accuracy);
        assertEquals(512, clamped.keyword.length());
        assertEquals(List.of("乙", "甲"), clamped.categories);
        // Serialising, parsing and serialising again must give identical JSON, so saved settings
        // are stable.
        assertEquals(clamped.toJson(), PracticeSettings.fromJson(clamped.toJson()).toJson());
    }

    @Test
    public void queueFollowsTheOrderKeepsHistoryAndStartsANewCycleWhenUsedUp() {
        // The six questions get increasing update times, so newest-first order is 题6 down to 题1.
        for (int day = 1; day <= 6; day++) bank(question("题" + day, "数学", "2024-01-0" + day, false));
        queue.randomStart(PracticeSettings.fromJson("{\"order\":\"最新优先\"}"));
        List<String> seen = new ArrayList<>();
        for (int index = 0; index < 6; index++) seen.add(queue.nextRow().question.text);
        assertEquals(List.of("题6", "题5", "题4", "题3", "题2", "题1"), seen);

        // After going back to seq 2, nextRow returns the stored seq 3 and does not create a new
        // row. The frontier stays at seq 6, and resumeOrNext jumps back to it.
        queue.advance(queue.queryRow("seq=?", "2"));
        assertEquals("题4", queue.nextRow().question.text);
        assertEquals(6, queue.readLong("lite_frontier"));
        assertEquals("题1", queue.resumeOrNext().question.text);

        // All six questions have been served, so the next row opens cycle 1 with seq 7.
        PracticeRound next = queue.nextRow();
        assertEquals(7, next.seq);
        assertEquals(1, queue.readLong("lite_cycle"));

        // Rolling to a different day leaves five rows queued, and the first row after seq 7 is
        // numbered 13.
        queue.rollDay("2000-01-01");
        assertEquals(5, queue.queuedCount());
        assertEquals(13, queue.queryRow("seq>? ORDER BY seq LIMIT 1", "7").seq);
    }

    @Test
    public void attemptsAreCheckedCountedOnceAndSummed() {
        Question kept = question("留", "数学", "2024-01-01", false), gone = question("删", "数学", "2024-01-01", true);
        bank(kept, gone, question("未做", "数学", "2024-01-01", false));
        // All three inputs must be rejected: choice -1 is negative, choice 3 is past the three
        // options, and the last question is deleted.
        for (Object[] wrong : new Object[][] {{kept, -1}, {kept, 3}, {gone, 0}})
            try {
                database.recordAttempt((Question) wrong[0], (Integer) wrong[1], 0, "x");
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("无效作答", expected.getMessage());
            }
        // The second call reuses token t1, so it is ignored: the stored choice stays 0 and only
        // two attempts count.
        database.recordAttempt(kept, 0, 5_000_000, "t1");
        database.recordAttempt(kept, 1, 5_000_000, "t1");
        database.recordAttempt(kept, 1, -5, "t2");
        assertEquals(0, database.getChoice("t1"));
        // The figures are consistent with elapsed time being clamped to the range 0 to 3,600,000
        // ms. The 5,000,000 ms attempt then counts as 3,600,000 and the -5 ms attempt as 0, giving
        // an average of 1,800,000. The deleted question is left out of totalQuestions.
        ProgressState stats = database.getStats();
        assertEquals(2, stats.totalQuestions);
        assertEquals(1, stats.attemptedQuestions);
        assertEquals(2, stats.totalAttempts);
        assertEquals(1, stats.correctAttempts);
        assertEquals(1_800_000, stats.avgElapsed);
        assertEquals(1, stats.todayDistinct);
        assertEquals(2, stats.todayAttempts);

        // A copy of 留 with different options and an older stamp does not replace the stored
        // options.
        bank(new Question("留", new ArrayList<>(List.of("旧", "乙", "丙")), 0, "数学", "", "2023-01-01", false));
        assertEquals("[甲, 乙, 丙]", database.getQuestion(kept.hash).options.toString());
        ImportStats older = new ImportStats();
        // These hundred questions are stamped older than the stored bank, so the import with the
        // second argument true is refused.
        for (int index = 0; index < 100; index++) older.items.add(question("旧题" + index, "数学", "2020-01-01", false));
        try {
            database.importBank(older, true);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("此渠道题库比本机旧，已保留当前题库", expected.getMessage());
        }
    }
}
