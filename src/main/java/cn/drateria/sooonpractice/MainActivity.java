/*
 * Drives a quiz-practice app whose screens (home, settings, about, stats, adjust, practice) are
 * all built in code. Each screen method sets the screen field and calls showHeader, which builds a
 * fresh top bar and contentHolder and makes it the content view, then fills that holder. Database
 * and network work goes through runAsync onto a single-thread executor, guarded by the busy flag,
 * with results handed back to consumer objects. postToMain queues work on the main looper. The
 * practice timer (pauseStartTime, elapsedAccumulated) and the delayed auto-advance (generation,
 * pendingTimer) are stopped on every lifecycle event that loses focus and restarted only while
 * isActive holds. The public fields hold state that the helper task and listener classes read and
 * write.
 */
package cn.drateria.sooonpractice;

import app.quiz.OptionDialogListener;
import app.quiz.UpdateInfo;
import app.quiz.RunnableClickListener;
import app.quiz.QuestionBankParser;
import app.quiz.UiSettings;
import app.quiz.BrowseModeSupplier;
import app.quiz.BackCompat;
import app.quiz.PositionConsumer;
import app.quiz.WindowCompat;
import app.quiz.ActionTask;
import app.quiz.SyncCallable;
import app.quiz.BackInvokeCallback;
import app.quiz.DialogDismissListener;
import app.quiz.UiUpdater;
import app.quiz.QueryCallable;
import app.quiz.WindowInsetsListener;
import app.quiz.UiTask;
import app.quiz.ProgressState;
import app.quiz.StateConsumer;
import app.quiz.AppDatabase;
import app.quiz.RestoreTask;
import app.quiz.TaskCallable;
import app.quiz.PracticeSettings;
import app.quiz.MainActivityTask;
import app.quiz.PracticeRound;
import app.quiz.AnswerClickListener;
import app.quiz.PracticeQueue;
import app.quiz.ScrollRunnable;
import app.quiz.SwipeScrollView;
import app.quiz.QueueTask;
import app.quiz.Question;
import app.quiz.ThemeViewFactory;
import app.quiz.CheckedChangeListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.drateria.sooonpractice.lite.R;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;

    /**
     * A single worker runs background tasks one at a time in submission order, so a task queued by
     * onDestroy runs after all earlier work.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ThemeViewFactory viewFactory;
    public AppDatabase database;
    public PracticeQueue repo;
    public UiSettings settings;
    /**
     * Incremented by every cancelAutoAdvance, and the current value is passed into each
     * RestoreTask that scheduleAutoAdvance posts.
     */
    public long generation;
    /**
     * While set, the practice screen treats the round as already past. The timer does not start
     * and auto-advance is off. Feedback uses the "上次" wording, and an unanswered round gets its
     * options disabled. The third browse button and navigateByDirection(0) are enabled.
     */
    public boolean behindFrontier;
    /**
     * The three flags that isActive combines with the window and finishing checks; they are set by
     * onResume, onPause, onUserLeaveHint and onWindowFocusChanged.
     */
    public boolean windowFocused, leftApp, resumed;
    public RestoreTask pendingTimer;
    /**
     * Runs only from drainPendingActions while the activity is active; onDestroy clears the queue
     * so nothing runs afterwards.
     */
    public final ArrayDeque<Runnable> pendingActions = new ArrayDeque<>();

    /**
     * Takes the values "home", "about", "settings", "stats", "practice" or "adjust". It is saved
     * across recreation and passed to the startup UiUpdater. handleBack and showHeader branch on
     * it, so callers assign it before calling showHeader.
     */
    public String screen = "home";
    /**
     * Records only "home" or "practice": the screen settings was opened from, which handleBack
     * returns to.
     */
    public String settingsBack = "home";
    /**
     * runAsync sets busy before queuing work. While busy is set, further runAsync calls are
     * dropped and most screen changes return early. ready gates back handling: before it is set,
     * back simply finishes the activity.
     */
    public boolean busy, ready, favorited, hasPrevious;
    /**
     * Holds views in display order, so position k shows option session.order[k], not option k.
     */
    public final ArrayList<TextView> choiceViews = new ArrayList<>();
    public TextView feedbackText, homeStatusText;
    public ScrollView scrollView;
    public LinearLayout contentHolder, topBar;
    public PracticeSettings config;
    public PracticeRound session;
    public ProgressState progress = new ProgressState();
    /**
     * pauseStartTime of zero means the timer is stopped; otherwise it holds the elapsedRealtime at
     * which timing began, and pauseTimer folds that span into elapsedAccumulated.
     */
    public long elapsedAccumulated, pauseStartTime;
    /**
     * Incremented by each showDialog; while it is nonzero, the timer, auto-advance and swipe
     * navigation stay off.
     */
    public int dialogDepth;
    public TextView moreButton;
    /**
     * checkingUpdate blocks a second runUpdateTask while one is pending. skipAutoAdvance is
     * cleared whenever the user leaves or the window loses focus.
     */
    public boolean checkingUpdate, skipAutoAdvance;
    public UpdateInfo pendingUpdate;
    public String updateMessage = "";

    // Runs the queued actions while the activity stays active, then resumes timing.
    public static void drainPendingActions(MainActivity activity) {
        // The loop rechecks isActive before every action, because an action can leave the activity
        // inactive. Any remaining actions then stay queued for a later drain. When inactive on
        // entry, neither the timer nor auto-advance is restarted.
        ArrayDeque<Runnable> actions = activity.pendingActions;
        if (!activity.isActive()) return;
        while (activity.isActive() && !actions.isEmpty()) {
            actions.removeFirst().run();
        }
        // Both calls check their own conditions, so it is safe to call them after every drain.
        activity.startTimer();
        activity.scheduleAutoAdvance();
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // An intent with this action ends the activity before any view or database is created;
        // onNewIntent ignores the same action.
        if ("cn.drateria.sooonpractice.lite.DATA_AUDIT".equals(getIntent().getAction())) {
            finish();
            return;
        }
        viewFactory = new ThemeViewFactory(this);
        applyImmersiveMode();
        settings = new UiSettings(this);
        // Opens the database by name with schema version 2. Write-ahead logging lets the
        // main-thread reads here (getMeta, readLong) proceed while the executor writes.
        database = new AppDatabase(this, "practice.db", null, 2);
        database.setWriteAheadLoggingEnabled(true);
        repo = new PracticeQueue(database);
        // Only settingsBack is restored directly; the saved screen is handed to the startup task
        // below.
        if (state != null) {
            settingsBack = state.getString("settingsBack", "home");
        }
        // From API 33, back is delivered through the registered callback; older platforms reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            BackCompat.registerBackCallback(getOnBackInvokedDispatcher(),
                    new BackInvokeCallback(this));
        // Shows an empty bar and holder while the startup task runs. Because screen is still
        // "home" at this point, the more button appears.
        showHeader("", false);
        String restoredScreen = state != null ? state.getString("screen") : null;
        // restoredScreen is null on a fresh launch, which has no saved state.
        runAsync(new SyncCallable(this, 1), new UiUpdater(this, restoredScreen, 0));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putString("screen", screen);
        outState.putString("settingsBack", settingsBack);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating the factory re-reads colors and the dark flag for the new configuration; the
        // redraw is then posted through postToMain.
        viewFactory = new ThemeViewFactory(this);
        postToMain(new ActionTask(this, 1));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!"cn.drateria.sooonpractice.lite.DATA_AUDIT".equals(intent.getAction())) {
            setIntent(intent);
            // Auto-start applies only to fresh launches, not ones reopened from recents. It also
            // needs startup done, no task running, autoStart on and the home screen showing.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                    && ready && !busy && settings.autoStart && screen.equals("home")) {
                postToMain(new ActionTask(this, 0));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // windowFocused may still be false here. In that case onWindowFocusChanged(true) posts the
        // same task again once focus arrives.
        resumed = true;
        leftApp = false;
        postToMain(new ActionTask(this, 2));
    }

    public final boolean isActive() {
        // Checks hasWindowFocus as well as the windowFocused field, so both the callback state and
        // the live window state must agree.
        return resumed && windowFocused && hasWindowFocus() && !leftApp && !isFinishing() && !isDestroyed();
    }

    @Override
    public final void onPause() {
        // Cleared before pauseTimer so isActive is already false while the timer and auto-advance
        // stop.
        resumed = false;
        pauseTimer();
        cancelAutoAdvance();
        super.onPause();
    }

    @Override
    public final void onUserLeaveHint() {
        leftApp = true;
        skipAutoAdvance = false;
        pauseTimer();
        cancelAutoAdvance();
        super.onUserLeaveHint();
    }

    @Override
    public final void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        windowFocused = f;
        if (!f) {
            skipAutoAdvance = false;
            pauseTimer();
            cancelAutoAdvance();
        } else {
            postToMain(new ActionTask(this, 2));
        }
    }

    @Override
    public final void onDestroy() {
        cancelAutoAdvance();
        pendingActions.clear();
        // The close task is queued before shutdown. shutdown still lets it and any earlier queued
        // tasks finish, but accepts nothing new.
        if (database != null) executor.execute(new ActionTask(database, 28));
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Checks run in priority order. A running task shows a wait toast and blocks back. Not ready
     * or on home, the activity finishes. From about, back returns to settings. From settings
     * opened during practice, it reloads practice only if a frontier exists. Every other case goes
     * home. For example, settings opened from practice with lite_frontier 0 goes home.
     */
    public final void handleBack() {
        if (busy) {
            showToast("请稍候");
            return;
        }
        if (!ready) {
            finish();
            return;
        }
        if (screen.equals("home")) {
            finish();
            return;
        }
        if (screen.equals("about")) {
            showSettings();
            return;
        }
        if (screen.equals("settings") && settingsBack.equals("practice")
                && repo.readLong("lite_frontier") > 0) {
            runLoading(new SyncCallable(this, 0));
            return;
        }
        showHome();
    }

    public final boolean shouldAutoAdvance() {
        // The skip flag and the pause-on-wrong rule are checked first. A wrongly answered question
        // stays on screen even when autoNext is on.
        if (!ready || !isActive() || skipAutoAdvance) return false;
        if (session != null && settings.pauseOnWrong
                && session.choice >= 0 && session.choice != session.question.answer) return false;
        // Advances only from an answered live question on the practice screen with no dialog or
        // task in progress.
        return !busy &&
                dialogDepth == 0 &&
                screen.equals("practice") &&
                session != null &&
                settings.autoNext &&
                session.choice >= 0 &&
                !behindFrontier;
    }

    public final void scheduleAutoAdvance() {
        // Cancelling first keeps at most one delayed task pending, and bumps generation so any
        // older task is superseded.
        cancelAutoAdvance();
        if (!shouldAutoAdvance()) return;
        RestoreTask task = new RestoreTask(this, generation, session.token);
        pendingTimer = task;
        // The long multiply avoids int overflow; 5 seconds per question posts the task 5000 ms
        // later.
        mainHandler.postDelayed(task, settings.secondsPerQuestion * 1000L);
    }

    public final void cancelAutoAdvance() {
        // Incremented even when no task is pending, so each cancel marks a new generation.
        generation++;
        if (pendingTimer != null) {
            mainHandler.removeCallbacks(pendingTimer);
        }
        pendingTimer = null;
    }

    /**
     * With no app able to view the URL, the link is offered in a copy dialog instead.
     */
    public final void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            showCopyDialog("原文链接", url);
        }
    }

    /**
     * Builds a plain-text report and opens it as a mailto draft. A null round produces a general
     * report without question details. A choice below zero is reported as unanswered.
     */
    public final void sendFeedback(PracticeRound round) {
        Question question = round == null ? null : round.question;
        int choice = round == null ? -1 : round.choice;
        StringBuilder body = new StringBuilder();
        body.append("素问模拟对战 lite 0.2.7\n\n问题描述：\n\n");
        if (question != null) {
            List<String> options = question.options;
            body.append("题目ID：").append(question.hash)
                    .append("\n题干：").append(question.text)
                    .append("\n分类：").append(question.category)
                    .append("\n更新时间：").append(question.updated)
                    .append("\n原始选项：\n");
            for (int i = 0; i < options.size(); i++) {
                body.append(i + 1).append(". ")
                        .append(options.get(i)).append('\n');
            }
            // answer and choice are indexes into options in stored order, not the shuffled display
            // order.
            body.append("题库答案：").append(options.get(question.answer))
                    .append("\n本次选择：")
                    .append(choice < 0 ? "未作答" : options.get(choice))
                    .append('\n');
            // A source that normalizes to null is left out of the report.
            String source = QuestionBankParser.normalizeShareUrl(question.source);
            if (source != null) {
                body.append("原文：").append(source).append('\n');
            }
        }
        String subject = getString(R.string.app_name) + " · "
                + (round == null ? "反馈" : "题目反馈");
        // Uri.encode escapes spaces, newlines and non-ASCII text so the subject and body survive
        // as query parameters.
        Uri uri = Uri.parse("mailto:feedback@mail.example"
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(body.toString()));
        try {
            startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (ActivityNotFoundException ignored) {
            // Without a mail app, the recipient, subject and body are shown together in a copy
            // dialog.
            showCopyDialog("未找到邮件应用", "收件人：feedback@mail.example"
                    + "\n主题：" + subject + "\n\n" + body);
        }
    }

    public final void showCopyDialog(String title, String text) {
        // Going through showDialog keeps dialogDepth and the timer pause consistent for this
        // dialog too.
        showDialog(new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setNegativeButton("取消", null)
                .setPositiveButton("复制", new OptionDialogListener(this, title, text, 2)));
    }

    /**
     * Creates the scrolling column for the current screen and adds it to contentHolder. Practice
     * gets a SwipeScrollView with height 0 and weight 1, so it fills the space left under an
     * optional progress card added earlier. Other screens get a fillViewport ScrollView, which
     * stretches the column to the viewport so weighted spacers can share extra height.
     */
    public final LinearLayout createContentLayout() {
        LinearLayout parent = viewFactory.createColumn();
        parent.setPadding(viewFactory.dpToPx(24), viewFactory.dpToPx(16),
                viewFactory.dpToPx(24), viewFactory.dpToPx(32));
        if (screen.equals("practice") && session != null) {
            scrollView = new SwipeScrollView(this, new BrowseModeSupplier(this),
                    new PositionConsumer(this), new ActionTask(this, 24),
                    new ActionTask(this, 25));
            scrollView.addView(parent, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            contentHolder.addView(scrollView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            scrollView = new ScrollView(viewFactory.activity);
            scrollView.setFillViewport(true);
            scrollView.setClipToPadding(false);
            scrollView.addView(parent, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            contentHolder.addView(scrollView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        return parent;
    }

    public final void showDialog(AlertDialog.Builder builder) {
        // The depth rises before the timer and auto-advance stop; the dismiss listener handles the
        // other side.
        dialogDepth++;
        cancelAutoAdvance();
        pauseTimer();
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this));
        dialog.show();
    }

    /**
     * Also rebuilt by runUpdateTask so the update button reflects the checking state.
     */
    public final void showAbout() {
        if (busy) return;
        pauseTimer();
        screen = "about";
        showHeader("关于", true);
        LinearLayout content = createPage();
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createTextView(
                        getString(R.string.app_name), 24,
                        viewFactory.textColor, true));
        viewFactory.addSpacer(content, 10);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createTextView(
                        "版本 0.2.7 (9)",
                        14, viewFactory.mutedColor, false));
        viewFactory.addSpacer(content, 26);
        String last = database.getMeta("last_sync", "未同步")
                .replace('T', ' ');
        // Anything past the 19th character is dropped; shorter values, such as the default text,
        // are shown whole.
        String shortSync = last.length() > 19 ? last.substring(0, 19) : last;
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createTextView(
                        "题库更新：" + formatBankTime()
                                + "\n上次同步：" + shortSync,
                        14, viewFactory.mutedColor, false));
        viewFactory.addSpacer(content, 18);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createTextView(
                        "题库同步直连 GitHub，可能需要科学上网。",
                        14, viewFactory.mutedColor, false));
        viewFactory.addSpacer(content, 18);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createTextView(
                        "题目来源与版权以线上说明为准，仅供个人学习与非商业交流。",
                        14, viewFactory.mutedColor, false));
        viewFactory.addSpacer(content, 24);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton("题目版权说明", false,
                        new ActionTask(this, 7)));
        viewFactory.addSpacer(content, 12);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton("反馈", false,
                        new ActionTask(this, 8)));
        viewFactory.addSpacer(content, 12);
        // The label has three states: checking, no update found yet, or a download offer naming
        // the pending version.
        String updateLabel = checkingUpdate ? "正在检查…"
                : pendingUpdate == null ? "检查更新"
                : "下载 ".concat(pendingUpdate.versionName);
        TextView update = viewFactory.createButton(updateLabel, false,
                new ActionTask(this, 9));
        update.setEnabled(!checkingUpdate);
        ThemeViewFactory.addFullWidthView(content, update);
        if (!updateMessage.isEmpty()) {
            viewFactory.addSpacer(content, 10);
            ThemeViewFactory.addFullWidthView(content, viewFactory.createTextView(
                    updateMessage, 14, viewFactory.mutedColor, false));
        }
        // With createPage's weight-1 spacer above and 0.4 below, spare height splits 1:0.4. For
        // example, 700 px spare puts 500 px above the content and 200 px below.
        addSpacer(content, 0.4f);
    }

    /**
     * Reads bank_latest as epoch milliseconds and formats it in the device zone. A missing, zero,
     * negative or unparsable value gives 未知.
     */
    public final String formatBankTime() {
        try {
            long ms = Long.parseLong(database.getMeta("bank_latest", "0"));
            if (ms <= 0) return "未知";
            return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (Exception ignored) {
            return "未知";
        }
    }

    /**
     * Runs directly on the executor rather than through runAsync, so busy is not set and
     * checkingUpdate alone prevents overlap. The task still waits behind earlier queued work.
     */
    public final void runUpdateTask(Callable callable) {
        if (checkingUpdate || isFinishing() || isDestroyed()) return;
        checkingUpdate = true;
        pendingUpdate = null;
        updateMessage = "";
        // Redraws the about page at once so its button shows the checking label and is disabled.
        if (screen.equals("about")) showAbout();
        executor.execute(new MainActivityTask(this, callable, 2));
    }

    public final void applyImmersiveMode() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            WindowCompat.applyEdgeToEdge(getWindow());
        View decor = getWindow().getDecorView();
        // Both light-bar flags are cleared first and set again only for a light theme, giving dark
        // icons on light backgrounds and light icons on dark ones.
        int flags = getWindow().getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        decor.setSystemUiVisibility(flags | (viewFactory.dark
                ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }

    /**
     * Builds a large glyph used as an icon button. The white card is passed as the ripple mask, so
     * the ripple is clipped to the rounded shape without drawing a background.
     */
    public final TextView createActionButton(String text, String desc, Runnable action) {
        TextView button = viewFactory.createTextView(
                text, 28, viewFactory.mutedColor, false);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(desc);
        button.setFocusable(true);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22228BE6),
                null,
                viewFactory.createCardDrawable(Color.WHITE, Color.TRANSPARENT, 24)));
        button.setOnClickListener(new RunnableClickListener(action, 0));
        return button;
    }

    /**
     * The weight-1 spacer at the top pairs with a smaller weighted spacer each caller adds at the
     * end, which places content below centre.
     */
    public final LinearLayout createPage() {
        LinearLayout content = createContentLayout();
        addSpacer(content, 1);
        return content;
    }

    public final void addSpacer(LinearLayout parent, float weight) {
        // One pixel wide and zero high, the Space takes only its weighted share of leftover
        // height.
        parent.addView(new Space(this), new LinearLayout.LayoutParams(
                1, 0, weight));
    }

    public final void showHome() {
        pauseTimer();
        screen = "home";
        showHeader(getString(R.string.app_name), false);
        LinearLayout content = createPage();
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton("开始练习", true,
                        new ActionTask(this, 14)));
        viewFactory.addSpacer(content, 14);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton("练习调整", false,
                        new ActionTask(this, 15)));
        viewFactory.addSpacer(content, 14);
        // Uses the same condition as handleBack's settings case: continuing is offered only once a
        // frontier sequence exists.
        if (repo.readLong("lite_frontier") > 0) {
            ThemeViewFactory.addFullWidthView(content,
                    viewFactory.createButton("继续练习", false,
                            new ActionTask(this, 16)));
        }
        viewFactory.addSpacer(content, 24);
        homeStatusText = viewFactory.createTextView(
                "今日 " + progress.todayDistinct + " 题  ·  " + progress.totalQuestions + " 题在库\n题库更新 "
                        + formatBankTime(),
                13, viewFactory.mutedColor, false);
        homeStatusText.setGravity(Gravity.CENTER);
        ThemeViewFactory.addFullWidthView(content, homeStatusText);
        addSpacer(content, 0.35f);
    }

    public final void showSettings() {
        // settingsBack is updated only from practice or home. Returning from about, which calls
        // showSettings, keeps the original origin.
        if (busy) return;
        if (screen.equals("practice") || screen.equals("home")) settingsBack = screen;
        pauseTimer();
        screen = "settings";
        showHeader("设置", true);
        LinearLayout content = createPage();
        ThemeViewFactory.addFullWidthView(content,
                createSwitch("打开即练", settings.autoStart,
                        new StateConsumer(this, 0)));
        viewFactory.addSpacer(content, 16);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton("自动切题 · "
                                + (settings.autoNext
                                ? settings.secondsPerQuestion + " 秒" : "关闭"),
                        false, new ActionTask(this, 12)));
        viewFactory.addSpacer(content, 16);
        ThemeViewFactory.addFullWidthView(content,
                createSwitch("显示顶部进度", settings.showProgress,
                        new StateConsumer(this, 1)));
        viewFactory.addSpacer(content, 16);
        ThemeViewFactory.addFullWidthView(content, viewFactory.createButton(
                "关于", false, new ActionTask(this, 13)));
        addSpacer(content, 0.45f);
    }

    public final void showStats() {
        if (busy) return;
        pauseTimer();
        screen = "stats";
        showHeader("统计", true);
        LinearLayout content = createPage();
        // The page is built empty first; UiUpdater fills it when the background query returns.
        runAsync(new QueueTask(database, 3),
                new UiUpdater(this, content, 2));
    }

    public final void showPractice(boolean animate) {
        // Reads the old scroll offset before showHeader replaces the views; animated redraws start
        // at the top instead.
        int oldScrollY = animate || scrollView == null ? 0 : scrollView.getScrollY();
        screen = "practice";
        showHeader("", false);
        if (settings.showProgress) {
            LinearLayout progressCard = viewFactory.createColumn();
            progressCard.setPadding(viewFactory.dpToPx(24), 0,
                    viewFactory.dpToPx(24), viewFactory.dpToPx(8));
            ThemeViewFactory.addFullWidthView(progressCard, viewFactory.createTextView(
                    "今日 " + progress.todayDistinct + " 题   ·   覆盖 "
                            + progress.attemptedQuestions + " / " + progress.totalQuestions,
                    12, viewFactory.mutedColor, false));
            ProgressBar progressBar = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            // A floor of 1 keeps the bar valid while the bank is empty.
            progressBar.setMax(Math.max(1, progress.totalQuestions));
            progressBar.setProgress(progress.attemptedQuestions);
            progressBar.setProgressTintList(ColorStateList.valueOf(viewFactory.blueColor));
            progressCard.addView(progressBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, viewFactory.dpToPx(5)));
            ThemeViewFactory.addFullWidthView(contentHolder, progressCard);
        }
        LinearLayout content = createContentLayout();
        addSpacer(content, 0.35f);
        TextView question = viewFactory.createTextView(
                session.question.text, 22, viewFactory.textColor, true);
        question.setLineSpacing(viewFactory.dpToPx(5), 1f);
        ThemeViewFactory.addFullWidthView(content, question);
        viewFactory.addSpacer(content, 28);
        addSpacer(content, 0.65f);
        choiceViews.clear();
        // Options are rendered in session.order, but each listener receives the original option
        // index i.
        for (int rendered = 0; rendered < session.order.length; rendered++) {
            int i = session.order[rendered];
            TextView option = viewFactory.createTextView(
                    session.question.options.get(i), 16,
                    viewFactory.textColor, false);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setMinHeight(viewFactory.dpToPx(56));
            option.setPadding(viewFactory.dpToPx(18), viewFactory.dpToPx(15),
                    viewFactory.dpToPx(18), viewFactory.dpToPx(15));
            option.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x22228BE6),
                    viewFactory.createCardDrawable(
                            viewFactory.backgroundColor, viewFactory.borderColor, 8), null));
            option.setFocusable(true);
            option.setOnClickListener(new AnswerClickListener(this, i));
            choiceViews.add(option);
            ThemeViewFactory.addFullWidthView(content, option);
            viewFactory.addSpacer(content, 12);
            if (animate) {
                option.setAlpha(0f);
                option.setTranslationY(viewFactory.dpToPx(24));
                // Staggered entry: the option at position 3 starts after 180 ms and each takes 260
                // ms.
                option.animate().alpha(1f).translationY(0f).setStartDelay(rendered * 60L)
                        .setDuration(260).start();
            }
        }
        feedbackText = viewFactory.createTextView(
                "", 14, viewFactory.mutedColor, false);
        feedbackText.setGravity(Gravity.CENTER);
        feedbackText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ThemeViewFactory.addFullWidthView(content, feedbackText);
        // An answered round is shown locked. The correct option is green with a check, and a wrong
        // pick is red with a cross on a highlighted card. Other options are muted.
        if (session.choice >= 0) {
            boolean correct = session.choice == session.question.answer;
            for (int rendered = 0; rendered < choiceViews.size(); rendered++) {
                int index = session.order[rendered];
                boolean answer = index == session.question.answer;
                boolean selected = index == session.choice;
                TextView option = choiceViews.get(rendered);
                option.setEnabled(false);
                option.setText((answer ? "✓  " : selected ? "×  " : "")
                        + session.question.options.get(index));
                int text = answer ? viewFactory.greenColor
                        : selected ? viewFactory.redColor : viewFactory.mutedColor;
                option.setTextColor(text);
                option.setBackground(viewFactory.createCardDrawable(
                        selected ? viewFactory.highlightColor : viewFactory.backgroundColor,
                        answer || selected ? text : viewFactory.borderColor, 8));
            }
            // Picks one of four messages from two flags: past-round wording when behindFrontier
            // is set, otherwise a live result with the answer marked on a miss.
            feedbackText.setText(behindFrontier
                    ? (correct ? "上次答对" : "上次答错")
                    : (correct ? "答对了" : "答错了 · 正确答案已标出"));
            feedbackText.setTextColor(correct ? viewFactory.greenColor : viewFactory.redColor);
        } else if (behindFrontier) {
            feedbackText.setText("此题未作答");
            for (TextView c : choiceViews) c.setEnabled(false);
        }
        // Outside browse mode, a manual "next" button appears unless auto-advance will move on.
        if (!settings.browseMode && (behindFrontier || (session.choice >= 0 && (!settings.autoNext
                || (settings.pauseOnWrong && session.choice != session.question.answer))))) {
            viewFactory.addSpacer(content, 12);
            ThemeViewFactory.addFullWidthView(content,
                    viewFactory.createButton("下一题", true,
                            new ActionTask(this, 17)));
        }
        if (settings.browseMode) {
            LinearLayout nav = new LinearLayout(viewFactory.activity);
            nav.setOrientation(LinearLayout.HORIZONTAL);
            nav.setGravity(Gravity.CENTER_VERTICAL);
            nav.setPadding(viewFactory.dpToPx(16), viewFactory.dpToPx(8),
                    viewFactory.dpToPx(16), viewFactory.dpToPx(12));
            String[] labels = {
                    "上一题", "下一题", "最新",
                    favorited ? "★ 已收藏" : "☆ 收藏"
            };
            Runnable[] actions = {
                    new ActionTask(this, 20),
                    new ActionTask(this, 21),
                    new ActionTask(this, 22),
                    new ActionTask(this, 23)
            };
            for (int i = 0; i < labels.length; i++) {
                TextView target = viewFactory.createButton(
                        labels[i], i == 3 && favorited, actions[i]);
                target.setTextSize(14);
                target.setPadding(viewFactory.dpToPx(4), viewFactory.dpToPx(10),
                        viewFactory.dpToPx(4), viewFactory.dpToPx(10));
                if (i == 3) {
                    target.setContentDescription(favorited
                            ? "已收藏，点击取消收藏" : "未收藏，点击收藏");
                    target.setSelected(favorited);
                }
                // && binds tighter than ||. Previous is disabled without history, and the third
                // button is disabled unless behindFrontier is set.
                if (i == 0 && !hasPrevious || i == 2 && !behindFrontier) {
                    target.setEnabled(false);
                    target.setAlpha(0.4f);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // The four buttons share the width equally, with a 6 dp gap before each after the
                // first.
                if (i > 0) params.leftMargin = viewFactory.dpToPx(6);
                nav.addView(target, params);
            }
            ThemeViewFactory.addFullWidthView(contentHolder, nav);
        }
        // Posted so the offset is applied after the new layout is measured.
        if (oldScrollY > 0) scrollView.post(new ScrollRunnable(scrollView, oldScrollY));
        // showHeader cancelled any earlier auto-advance, so it is rescheduled against the new
        // view.
        scheduleAutoAdvance();
    }

    /**
     * Ignored unless on an active, idle practice screen. Negative moves back only if there is
     * history, positive always moves on, and zero applies only when behindFrontier is set. Any
     * other case does nothing.
     */
    public final void navigateByDirection(int dir) {
        if (!isActive() || busy || dialogDepth != 0
                || !screen.equals("practice") || session == null) return;
        if (dir < 0 && hasPrevious) {
            runLoading(new QueueTask(repo, 1));
        } else if (dir > 0) {
            runLoading(new QueueTask(repo, 0));
        } else if (dir == 0 && behindFrontier) {
            runLoading(new QueueTask(repo, 2));
        }
    }

    /**
     * Stops the timer before the load; the callable is wrapped with this activity and the result
     * goes to StateConsumer.
     */
    public final void runLoading(Callable task) {
        pauseTimer();
        runAsync(new TaskCallable(this, task, 0),
                new StateConsumer(this, 2));
    }

    public final void pauseTimer() {
        // Safe to call repeatedly. A start at 10000 ms stopped at 13500 ms adds 3500 ms once, then
        // the zero start makes later calls no-ops.
        if (pauseStartTime > 0) {
            elapsedAccumulated += SystemClock.elapsedRealtime() - pauseStartTime;
            pauseStartTime = 0;
        }
    }

    public final void startTimer() {
        // Timing runs only for an unanswered live question on an active, idle practice screen with
        // no dialog.
        if (!isActive() || busy || dialogDepth != 0
                || !screen.equals("practice") || session == null
                || session.choice >= 0 || behindFrontier) return;
        // An already running timer keeps its original start.
        if (pauseStartTime == 0) pauseStartTime = SystemClock.elapsedRealtime();
    }

    public final void showHeader(String title, boolean back) {
        // Every screen change passes through here, so any pending auto-advance is always
        // cancelled.
        cancelAutoAdvance();
        topBar = viewFactory.createColumn();
        topBar.setBackgroundColor(viewFactory.backgroundColor);
        topBar.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        LinearLayout header = new LinearLayout(viewFactory.activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(viewFactory.dpToPx(16), viewFactory.dpToPx(4),
                viewFactory.dpToPx(12), viewFactory.dpToPx(4));
        if (back) {
            header.addView(createActionButton("‹", "返回", new ActionTask(this, 10)),
                    new LinearLayout.LayoutParams(viewFactory.dpToPx(48), viewFactory.dpToPx(48)));
        }
        header.addView(viewFactory.createTextView(title, 17, viewFactory.textColor, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Relies on the caller having already set screen; only home and practice get the more
        // button, and moreButton is nulled otherwise.
        if (screen.equals("home") || screen.equals("practice")) {
            moreButton = createActionButton("⋮", "更多", new ActionTask(this, 11));
            header.addView(moreButton, new LinearLayout.LayoutParams(
                    viewFactory.dpToPx(48), viewFactory.dpToPx(48)));
        } else {
            moreButton = null;
        }
        ThemeViewFactory.addFullWidthView(topBar, header);
        // A new holder is created each time; views saved from the previous screen, such as
        // scrollView, are no longer on screen.
        contentHolder = viewFactory.createColumn();
        topBar.addView(contentHolder,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 1));
        setContentView(topBar);
    }

    public final PracticeRound loadNextQuestion() {
        PracticeRound result;
        // Browse mode takes the cursor row. Otherwise the row at the lite_frontier sequence is
        // advanced, or nextRow is used when no row matches.
        if (settings.browseMode)
            result = repo.loadCursorRow();
        else {
            PracticeRound f = repo.queryRow("seq=?",
                    new String[]{Long.toString(repo.readLong("lite_frontier"))});
            result = f == null ? repo.nextRow() : repo.advance(f);
        }
        // A wrongly answered question stays on screen when pausing on wrong answers.
        if (result != null && (settings.browseMode || (settings.pauseOnWrong
                && result.choice >= 0 && result.choice != result.question.answer)))
            return result;
        // In practice mode the advanced row is kept only when pausing on a wrong answer; any other
        // case falls through to a fresh nextRow.
        return repo.nextRow();
    }

    public final void runAsync(Callable ownerTask, Consumer s) {
        // busy is checked and set on the calling thread before queuing, so a second call made
        // before the task completes is dropped rather than queued.
        if (busy) return;
        busy = true;
        cancelAutoAdvance();
        executor.execute(new UiTask(this, ownerTask, s, 0));
    }

    public final void postToMain(Runnable action) {
        // The action is wrapped before posting, so it runs later on the main looper rather than
        // inline.
        mainHandler.post(new MainActivityTask(this, action, 0));
    }

    public final Spinner createSpinner(String[] items, int selected) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, items));
        // A negative selection, such as no match found, falls back to the first item.
        spinner.setSelection(Math.max(0, selected));
        spinner.setMinimumHeight(viewFactory.dpToPx(50));
        return spinner;
    }

    public final Switch createSwitch(String text, boolean checked,
                                     Consumer listener) {
        Switch item = new Switch(this);
        item.setText(text);
        item.setTextColor(viewFactory.textColor);
        item.setTextSize(16);
        item.setMinHeight(viewFactory.dpToPx(52));
        item.setPadding(viewFactory.dpToPx(8), viewFactory.dpToPx(8),
                viewFactory.dpToPx(8), viewFactory.dpToPx(8));
        item.setChecked(checked);
        item.setOnCheckedChangeListener(new CheckedChangeListener(listener));
        return item;
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public final void showAdjust(PracticeSettings filter) {
        if (busy) return;
        pauseTimer();
        // A null filter loads the saved one from the repository; a non-null filter shows an edited
        // configuration as is.
        config = filter == null ? repo.loadFilter() : filter;
        screen = "adjust";
        showHeader("练习调整", true);
        LinearLayout content = createPage();
        TextView summary = viewFactory.createTextView(
                "", 13, viewFactory.mutedColor, false);
        ThemeViewFactory.addFullWidthView(content, summary);
        viewFactory.addSpacer(content, 18);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton(config.state + " · " + config.order, false,
                        new ActionTask(this, 3)));
        viewFactory.addSpacer(content, 14);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton(config.categories.isEmpty()
                                ? "全部分类" : config.categories.size() + " 个分类", false,
                        new ActionTask(this, 4)));
        viewFactory.addSpacer(content, 14);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton("其他条件", false,
                        new ActionTask(this, 5)));
        viewFactory.addSpacer(content, 24);
        ThemeViewFactory.addFullWidthView(content,
                viewFactory.createButton("开始此队列", true,
                        new ActionTask(this, 6)));
        addSpacer(content, 0.4f);
        // The summary starts blank and is filled by UiUpdater once the query for the captured
        // filter returns.
        runAsync(new QueryCallable(this, config, 0),
                new UiUpdater(this, summary, 1));
    }
}
