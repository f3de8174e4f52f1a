package cn.drateria.sooonpractice;

import static cn.drateria.sooonpractice.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import app.quiz.PracticeRound;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/JOBS.md, each driving MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static String answerText(PracticeRound round) {
        return round.question.options.get(round.question.answer);
    }

    @Test
    public void firstStartImportsTheBundledBankOnceAndOpensPractice() throws Exception {
        MainActivity activity = start();
        assertEquals("1", activity.database.getMeta("seed_loaded", ""));
        assertEquals(104, activity.progress.totalQuestions);
        assertEquals("practice", activity.screen);
        assertTrue(screen(activity).contains(activity.session.question.text));
        activity.handleBack();
        settle(activity);
        assertTrue(screen(activity), screen(activity).contains("今日 0 题  ·  104 题在库\n题库更新 2026-"));
    }

    @Test
    public void practiseRecordsTheAnswerAndAutoAdvances() throws Exception {
        MainActivity activity = start();
        PracticeRound first = activity.session;
        tap(activity, answerText(first));
        assertTrue(screen(activity).contains("答对了"));
        assertEquals(1, activity.database.getStats().totalAttempts);
        assertEquals(1, activity.progress.correctAttempts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(activity);
        assertNotEquals(first.title, activity.session.title);
        assertEquals(-1, activity.session.choice);
    }

    /** Swipes across the first option, as a drag on the question's options. */
    static void swipe(MainActivity activity, float fromX, float toX) throws Exception {
        long now = android.os.SystemClock.uptimeMillis();
        int[] option = new int[2], view = new int[2];
        activity.choiceViews.get(0).getLocationInWindow(option);
        activity.scrollView.getLocationInWindow(view);
        float y = option[1] - view[1] + 10;
        activity.scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        activity.scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
        settle(activity);
    }

    @Test
    public void browseModeMovesThroughHistoryAndBackToTheFrontier() throws Exception {
        MainActivity activity = start();
        PracticeRound first = activity.session;
        tap(activity, answerText(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(activity);
        PracticeRound second = activity.session;
        menu(activity, "切题模式");
        assertTrue(activity.settings.browseMode);
        tap(activity, "上一题");
        assertEquals(first.title, activity.session.title);
        assertTrue(screen(activity), screen(activity).contains("上次答对"));
        tap(activity, "最新");
        assertEquals(second.title, activity.session.title);
        swipe(activity, 100, 250);
        assertEquals(first.title, activity.session.title);
        swipe(activity, 250, 100);
        assertEquals(second.title, activity.session.title);
    }

    @Test
    public void favouriteTogglesAndIsStored() throws Exception {
        MainActivity activity = start();
        menu(activity, "切题模式");
        String hash = activity.session.question.hash;
        tap(activity, "☆ 收藏");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.database.isFavorite(hash));
        tap(activity, "★ 已收藏");
        assertFalse(activity.database.isFavorite(hash));
    }

    @Test
    public void syncImportsTheServedBankAndRefusesATooSmallOne() throws Exception {
        Path www = stub();
        MainActivity activity = start();
        activity.handleBack();
        settle(activity);
        menu(activity, "同步题库");
        assertEquals("已同步 · 104 题", ShadowToast.getTextOfLatestToast());
        assertNotEquals("未同步", activity.database.getMeta("last_sync", "未同步"));
        Path bank = www.resolve("raw.githubusercontent.com/example-user/practice-about-dev/main/app/battle-simulate/react-app/public/assets/qb.json");
        byte[] served = Files.readAllBytes(bank);
        Files.writeString(bank, "{\"一道题?\": {\"options\": [\"甲\", \"乙\"], \"answer\": 0}}");
        try {
            menu(activity, "同步题库");
        } finally {
            Files.write(bank, served);
        }
        assertTrue(screen(activity), screen(activity).contains("有效题目不足100条，保留旧题库"));
        assertEquals(104, activity.database.getStats().totalQuestions);
    }

    @Test
    public void updateCheckOffersTheNewerVersionAndSaysWhenCurrent() throws Exception {
        Path www = stub();
        MainActivity activity = start();
        activity.showSettings();
        tap(activity, "关于");
        tap(activity, "检查更新");
        assertTrue(screen(activity), screen(activity).contains("下载 0.2.8\n发现新版 0.2.8 (10)"));
        Path manifest = www.resolve("updates.example/beta/quiz-battle/lite/latest.json");
        String newer = Files.readString(manifest);
        Files.writeString(manifest, newer.replace("\"versionCode\": 10", "\"versionCode\": 9"));
        tap(activity, "下载 0.2.8");
        tap(activity, "浏览器下载");
        assertEquals("https://updates.example/beta/quiz-battle/lite/sooon-practice-lite-0.2.8-release.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, "下载 0.2.8");
        try {
            tap(activity, "重新检查");
        } finally {
            Files.writeString(manifest, newer);
        }
        assertTrue(screen(activity), screen(activity).contains("检查更新\n当前已是最新版本"));
    }
}
