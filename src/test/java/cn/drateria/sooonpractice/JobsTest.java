/*
 * Robolectric tests that drive MainActivity through AppDriver as a user would. They tap labels,
 * open menu items and dialogs, and read screen text, activity fields, preferences or the database
 * to check results. Tests that need the network call stub() first, and any test that rewrites a
 * served file restores it in a finally block, because the copy is shared by every later test.
 * After each action, settle must run before the screen or the session is read, so that background
 * work and auto-advance timers have had effect.
 */
package cn.drateria.sooonpractice;

import static cn.drateria.sooonpractice.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import app.quiz.ImportStats;
import app.quiz.Question;
import app.quiz.QuestionBankParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
    /**
     * This finds the label of the correct option, so a test can tap the right answer by its text.
     */
    static String answerText(PracticeRound round) {
        return round.question.options.get(round.question.answer);
    }

    @Test
    public void firstStartImportsTheBundledBankOnceAndOpensPractice() throws Exception {
        MainActivity activity = start();
        // The seed_loaded marker records that the bundled bank was imported on first start.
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
        // Moving the looper clock two seconds fires the auto-advance, which is set to 2 seconds by
        // default. The new round has a fresh token and no choice yet, shown as -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(activity);
        assertNotEquals(first.token, activity.session.token);
        assertEquals(-1, activity.session.choice);
    }

    /** Swipes across the first option, as a drag on the question's options. */
    static void swipe(MainActivity activity, float fromX, float toX) throws Exception {
        // The y coordinate is the first option's offset inside the scroll view plus 10 px, so the
        // drag starts on that option. Down, move and up are spread over 100 ms.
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
        assertEquals(first.token, activity.session.token);
        assertTrue(screen(activity), screen(activity).contains("上次答对"));
        tap(activity, "最新");
        assertEquals(second.token, activity.session.token);
        // A left-to-right drag goes back one question, and a right-to-left drag goes forward
        // again.
        swipe(activity, 100, 250);
        assertEquals(first.token, activity.session.token);
        swipe(activity, 250, 100);
        assertEquals(second.token, activity.session.token);
    }

    @Test
    public void favouriteTogglesAndIsStored() throws Exception {
        MainActivity activity = start();
        // The test switches to browse mode before tapping the favourite label.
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
        // The sync is started from home and fetches the bank from the stub server. On success it
        // stores last_sync.
        assertEquals("已同步 · 104 题", ShadowToast.getTextOfLatestToast());
        assertNotEquals("未同步", activity.database.getMeta("last_sync", "未同步"));
        Path bank = www.resolve("raw.githubusercontent.com/example-user/practice-about-dev/main/app/battle-simulate/react-app/public/assets/qb.json");
        byte[] served = Files.readAllBytes(bank);
        // The replacement has one question with two options, so the sync must refuse it and keep
        // the 104 stored questions.
        Files.writeString(bank, "{\"一道题?\": {\"options\": [\"甲\", \"乙\"], \"answer\": 0}}");
        try {
            menu(activity, "同步题库");
        } finally {
            // The original bytes go back even if the menu step fails, because later tests share
            // the served copy.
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
        // The manifest is lowered to versionCode 9 before downloading. The download still uses the
        // link from the first check, while the recheck reads version 9 and reports the app as
        // current.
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

    /**
     * A null hint matches a field without a hint, such as the seconds field in the auto-advance
     * dialog.
     */
    static EditText field(MainActivity activity, String hint) {
        for (TextView view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof EditText && Objects.equals(hint, view.getHint() == null ? null : view.getHint().toString()))
                return (EditText) view;
        throw new AssertionError("no field " + hint);
    }

    static MainActivity startAtHome() throws Exception {
        MainActivity activity = start();
        activity.handleBack();
        settle(activity);
        return activity;
    }

    @Test
    public void adjustFiltersTheQueueWithCheckedInputs() throws Exception {
        MainActivity activity = startAtHome();
        tap(activity, "练习调整");
        assertTrue(screen(activity), screen(activity).contains("匹配 104 题"));
        tap(activity, "全部 · 随机");
        List<Spinner> spinners = new ArrayList<>();
        // Spinners are collected through their shown child TextViews; a list prevents the same
        // spinner being added twice. The first spinner is state and the second is order, and index
        // 1 of each gives 未做 and 最新优先.
        for (TextView view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (view.getParent() instanceof Spinner && !spinners.contains(view.getParent())) spinners.add((Spinner) view.getParent());
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(1);
        tap(activity, "应用");
        assertTrue(screen(activity), screen(activity).contains("未做 · 最新优先"));
        tap(activity, "全部分类");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals("数学")) list.performItemClick(list.getChildAt(i), i, i);
        tap(activity, "应用");
        assertEquals(List.of("数学"), activity.config.categories);
        assertTrue(screen(activity), screen(activity).contains("匹配 71 题\n未做 · 最新优先\n1 个分类"));
        tap(activity, "其他条件");
        // 101 is outside 0 to 100, so the dialog shows a toast and accuracy stays at -1.
        field(activity, "正确率上限 %（留空不限）").setText("101");
        tap(activity, "应用");
        assertEquals("正确率请输入0–100", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, activity.config.accuracy);
        tap(activity, "其他条件");
        field(activity, "题干关键词").setText("三角形");
        tap(activity, "应用");
        assertTrue(screen(activity), screen(activity).contains("匹配 1 题"));
        tap(activity, "开始此队列");
        assertEquals("三角形内角和是多少度?", activity.session.question.text);
        // The applied filter must equal the one the queue repository saved.
        assertEquals(activity.config.toJson(), activity.repo.loadFilter().toJson());
    }

    @Test
    public void settingsPersistAndAutoAdvancePausesOnceOnAWrongAnswer() throws Exception {
        MainActivity activity = start();
        menu(activity, "设置");
        tap(activity, "打开即练");
        tap(activity, "显示顶部进度");
        SharedPreferences prefs = activity.getSharedPreferences("lite_ui", 0);
        // The switches write to the lite_ui preferences at once; the defaults passed here are the
        // opposites of the expected values.
        assertFalse(prefs.getBoolean("auto_start", true));
        assertTrue(prefs.getBoolean("progress", false));
        tap(activity, "自动切题 · 2 秒");
        // 31 exceeds the 30-second limit, so the dialog must refuse to save it.
        field(activity, null).setText("31");
        tap(activity, "保存");
        assertEquals("请输入1–30秒", ShadowToast.getTextOfLatestToast());
        tap(activity, "自动切题 · 2 秒");
        field(activity, null).setText("5");
        tap(activity, "答错时暂停一次");
        tap(activity, "保存");
        assertEquals(5, prefs.getInt("seconds", 0));
        assertTrue(prefs.getBoolean("pause_on_wrong", false));
        tap(activity, "关于");
        // No sync has run in this test, so the about page still shows 未同步.
        assertTrue(screen(activity), screen(activity).contains("上次同步：未同步"));
        tap(activity, "题目版权说明");
        assertEquals("https://practice.example/app/battle-simulate/dist/#/about", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.handleBack();
        activity.handleBack();
        settle(activity);
        assertEquals("practice", activity.screen);
        // The top progress line appears because 显示顶部进度 was turned on above.
        assertTrue(screen(activity).contains("今日 0 题   ·   覆盖 0 / 104"));
        PracticeRound round = activity.session;
        tap(activity, round.question.options.get(round.question.answer == 0 ? 1 : 0));
        assertTrue(screen(activity).contains("答错了 · 正确答案已标出"));
        // Six seconds is past the five-second delay, yet the round stays because a wrong answer
        // pauses once. 下一题 then moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle(activity);
        assertEquals(round.token, activity.session.token);
        tap(activity, "下一题");
        assertNotEquals(round.token, activity.session.token);
    }

    @Test
    public void statisticsShowTheRecordedAttempts() throws Exception {
        MainActivity activity = start();
        tap(activity, answerText(activity.session));
        activity.handleBack();
        settle(activity);
        menu(activity, "统计");
        assertTrue(screen(activity), screen(activity).contains("1 题   /   1 次\n题目覆盖\n1 / 104\n累计 1 次  ·  正确率 100.0%\n平均用时"));
    }

    @Test
    public void feedbackDraftsAMailOrOffersTheTextToCopy() throws Exception {
        MainActivity activity = start();
        menu(activity, "反馈此题");
        tap(activity, "邮件反馈");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(Uri.decode(mail.getDataString()).contains("题干：" + activity.session.question.text));
        // From here on, Robolectric only starts activities it can resolve. The mail intent then
        // finds no handler, and the app falls back to a dialog that shows the recipient and offers
        // to copy the text.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(activity, "反馈此题");
        tap(activity, "邮件反馈");
        assertTrue(screen(activity).contains("收件人：feedback@mail.example"));
        tap(activity, "复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
        // No answer was chosen in this round, so the copied text reports it as unanswered.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("本次选择：未作答"));
    }

    @Test
    public void backFollowsTheScreenRulesAndRecreationRestoresTheScreen() throws Exception {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        menu(activity, "设置");
        tap(activity, "关于");
        // Backing out of about goes to settings, and backing out of settings returns to practice,
        // where the settings were opened from.
        activity.handleBack();
        assertEquals("settings", activity.screen);
        activity.handleBack();
        settle(activity);
        assertEquals("practice", activity.screen);
        menu(activity, "返回首页");
        menu(activity, "统计");
        // After recreation, the stats screen is restored. Back from stats leads home, and back at
        // home finishes the activity.
        controller.recreate().windowFocusChanged(true);
        activity = controller.get();
        settle(activity);
        assertEquals("stats", activity.screen);
        activity.handleBack();
        assertEquals("home", activity.screen);
        activity.handleBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newLaunchOnHomeStartsPracticeAndDataAuditFinishes() throws Exception {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        activity.handleBack();
        settle(activity);
        // A new launch intent that arrives while home is shown opens practice.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        settle(activity);
        assertEquals("practice", activity.screen);
        // Started with the data-audit action, the activity finishes during setup and never opens
        // its database.
        MainActivity audit = Robolectric.buildActivity(MainActivity.class,
                new Intent("cn.drateria.sooonpractice.lite.DATA_AUDIT")).setup().get();
        assertTrue(audit.isFinishing());
        assertNull(audit.database);
    }

    @Test
    public void oldDatabaseAndLegacySessionCarryOver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImportStats bank = QuestionBankParser.parseQuestionBank(new String(
                context.getAssets().open("qb.json").readAllBytes(), StandardCharsets.UTF_8));
        Question question = bank.items.get(0);
        // This builds the old schema in the practice.db file, before the app first opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("practice.db"), null);
        old.execSQL("CREATE TABLE questions(id TEXT PRIMARY KEY,text TEXT NOT NULL,options TEXT NOT NULL,answer INTEGER,category TEXT,domain INTEGER,source TEXT,updated TEXT,updated_ms INTEGER,deleted INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("CREATE TABLE stats(id TEXT PRIMARY KEY,attempts INTEGER DEFAULT 0,correct INTEGER DEFAULT 0,wrong INTEGER DEFAULT 0,elapsed INTEGER DEFAULT 0,last_at INTEGER DEFAULT 0,mastered INTEGER DEFAULT 0,favorite INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE attempts(token TEXT PRIMARY KEY,id TEXT NOT NULL,day TEXT,at INTEGER,choice INTEGER,correct INTEGER,elapsed INTEGER,mode TEXT)");
        old.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT)");
        old.execSQL("INSERT INTO attempts VALUES('old-token',?,'2026-01-01',1,?,1,3000,'practice')", new Object[]{question.hash, question.answer});
        int[] order = new int[question.options.size()];
        // The stored order is the reverse of the options; with four options it would be 3, 2, 1,
        // 0.
        for (int i = 0; i < order.length; i++) order[i] = order.length - 1 - i;
        // The legacy session holds one item, tied to the attempt by old-token. Its revision is the
        // SHA-256 of the options text followed by the answer.
        old.execSQL("INSERT INTO meta VALUES('session',?)", new Object[]{new JSONObject().put("cursor", 0).put("items", new JSONArray()
                .put(new JSONObject().put("id", question.hash).put("token", "old-token").put("order", new JSONArray(order))
                        .put("revision", Question.sha256Hex(question.options.toString() + question.answer)))).toString()});
        // Version 1 marks the file as older than the version the app opens, so the app sees an old
        // schema when it starts.
        old.setVersion(1);
        old.close();
        MainActivity activity = start();
        assertEquals(1, activity.progress.totalAttempts);
        // The session item becomes a queue row that takes its choice from the old attempt and
        // keeps the reversed order. The legacy session meta is then cleared to {}.
        PracticeRound restored = activity.repo.queryRow("token=?", "old-token");
        assertEquals(question.answer, restored.choice);
        assertArrayEquals(order, restored.order);
        assertEquals("{}", activity.database.getMeta("session", ""));
    }
}
