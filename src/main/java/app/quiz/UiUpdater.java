/*
 * Consumer whose mode picks the job. Mode 0 stores loaded progress and opens the start screen
 * named by target. Mode 1 writes a matching-question count into a TextView. Any other mode fills a
 * LinearLayout with the statistics page. Callers must pass the value type that matches the mode, a
 * ProgressState or an Integer, or the casts fail.
 */
package app.quiz;

import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.sooonpractice.MainActivity;

import java.util.Locale;
import java.util.function.Consumer;

public final class UiUpdater implements Consumer {
    public final int mode;
    public final MainActivity activity;
    public final Object target;

    public UiUpdater(MainActivity activity, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override public void accept(Object value) {
        switch (mode) {
            case 0 -> {
                // target holds the requested start screen name, and progress and ready are set
                // before any screen is opened.
                String initial = (String) target;
                ProgressState state = (ProgressState) value;
                activity.progress = state;
                activity.ready = true;
                if ("practice".equals(initial)) {
                    activity.runLoading(new SyncCallable(activity, 2));
                } else if (initial == null && activity.settings.autoStart) {
                    activity.runLoading(new SyncCallable(activity, 3));
                } else if ("stats".equals(initial)) activity.showStats();
                else if ("settings".equals(initial)) activity.showSettings();
                else if ("about".equals(initial)) activity.showAbout();
                else activity.showHome();
            }
            case 1 -> {
                TextView countView = (TextView) target;
                Integer count = (Integer) value;
                // The count is written only while screen is still "adjust"; if the user has left
                // that screen, the count is dropped.
                if (activity.screen.equals("adjust")) countView.setText("匹配 " + count + " 题");
            }
            default -> {
                LinearLayout content = (LinearLayout) target;
                ProgressState state = (ProgressState) value;
                activity.progress = state;
                // Rows are appended in this order: today's questions and attempts, question
                // coverage, totals with accuracy, then average time.
                ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createTextView("今天", 14, activity.viewFactory.mutedColor, false));
                activity.viewFactory.addSpacer(content, 10);
                ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createTextView(state.todayDistinct + " 题   /   " + state.todayAttempts + " 次", 26, activity.viewFactory.textColor, true));
                activity.viewFactory.addSpacer(content, 30);
                ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createTextView("题目覆盖", 14, activity.viewFactory.mutedColor, false));
                activity.viewFactory.addSpacer(content, 10);
                ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createTextView(state.attemptedQuestions + " / " + state.totalQuestions, 26, activity.viewFactory.blueColor, true));
                activity.viewFactory.addSpacer(content, 30);
                // Accuracy is correct × 100 / attempts with one decimal, so 7 correct out of 8
                // attempts gives 87.5%, and zero attempts shows a dash instead of dividing by
                // zero.
                ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createTextView("累计 " + state.totalAttempts + " 次  ·  正确率 " + (state.totalAttempts == 0 ? "—" : String.format(Locale.CHINA, "%.1f%%", state.correctAttempts * 100.0 / state.totalAttempts)), 16, activity.viewFactory.textColor, false));
                activity.viewFactory.addSpacer(content, 12);
                // avgElapsed is converted to seconds with one decimal, so 2500 becomes 2.5.
                ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createTextView("平均用时 " + String.format(Locale.CHINA, "%.1f 秒", state.avgElapsed / 1000.0), 16, activity.viewFactory.mutedColor, false));
                activity.addSpacer(content, 0.5f);
            }
        }
    }

}
