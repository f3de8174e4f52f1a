/*
 * Consumer on the activity whose mode picks the action. Modes 0 and 1 each persist one boolean
 * setting. Mode 2 shows a newly loaded question or an empty-result page, and mode 3 redraws the
 * current question. Mode 4 reports a load error, and any other mode applies a favourite toggle.
 * The value passed must be the type each mode casts to.
 */
package app.quiz;

import android.widget.LinearLayout;

import cn.drateria.sooonpractice.MainActivity;

import java.util.function.Consumer;

public final class StateConsumer implements Consumer {
    public final int mode;
    public final MainActivity activity;

    public StateConsumer(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void accept(Object value) {
        switch (mode) {
            case 0 -> {
                Boolean autoStart = (Boolean) value;
                activity.settings.autoStart = autoStart;
                activity.settings.save();
            }
            case 1 -> {
                Boolean showProgress = (Boolean) value;
                activity.settings.showProgress = showProgress;
                activity.settings.save();
            }
            case 2 -> {
                LoadResult loaded = (LoadResult) value;
                PracticeRound previous = activity.session;
                // Saved before session is replaced, so the token comparison below can tell a new
                // question from a reload; when there was no previous session, its token counts as
                // empty.
                String previousToken = previous == null ? "" : previous.token;
                activity.session = loaded.row;
                activity.progress = loaded.summary;
                activity.behindFrontier = loaded.behindFrontier;
                activity.hasPrevious = loaded.hasPrevious;
                activity.favorited = loaded.favorite;
                activity.screen = "practice";

                // A null question means nothing matched, and the page offers buttons to adjust the
                // filter or return home.
                if (activity.session == null) {
                    activity.screen = "practice";
                    activity.showHeader("", false);
                    LinearLayout content = activity.createPage();
                    ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createTextView("没有匹配的题目", 22, activity.viewFactory.textColor, true));
                    activity.viewFactory.addSpacer(content, 24);
                    ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createButton("调整筛选", true, new ActionTask(activity, 18)));
                    activity.viewFactory.addSpacer(content, 12);
                    ThemeViewFactory.addFullWidthView(content, activity.viewFactory.createButton("返回首页", false, new ActionTask(activity, 19)));
                    activity.addSpacer(content, 0.4f);
                } else {
                    // Elapsed time is reset only when the token changes, so reloading the same
                    // question keeps its accumulated time; with no previous session the reset
                    // happens unless the new token is also empty.
                    if (!previousToken.equals(activity.session.token)) {
                        activity.elapsedAccumulated = 0;
                        activity.pauseStartTime = 0;
                    }
                    activity.showPractice(true);
                    activity.startTimer();
                }
            }

            case 3 -> {
                LoadResult loaded = (LoadResult) value;
                activity.session = loaded.row;
                activity.progress = loaded.summary;
                activity.showPractice(false);
                // The feedback text is announced so accessibility services read the result after
                // the redraw.
                activity.feedbackText.announceForAccessibility(activity.feedbackText.getText());
            }

            case 4 -> {
                String error = (String) value;
                // The session is cleared before going home, so no stale question stays attached.
                activity.session = null;
                activity.showHome();
                activity.showToast(error);

            }
            default -> {
                Boolean favorite = (Boolean) value;
                // Stores the new favourite state, then redraws the question and restarts the timer
                // before the toast confirms the change.
                activity.favorited = favorite;
                activity.showPractice(false);
                activity.startTimer();
                activity.showToast(favorite ? "已收藏" : "已取消收藏");
            }
        }
    }
}
