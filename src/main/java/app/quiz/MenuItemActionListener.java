/*
 * Runs one of several menu actions, chosen by the action code given at construction: sync, stats,
 * settings, feedback on the current question, or returning home. Codes 2 and 4 both open settings,
 * and any code above 4 goes home. Every branch returns true, marking the click as handled.
 */
package app.quiz;

import android.app.AlertDialog;
import android.view.MenuItem;

import cn.drateria.sooonpractice.MainActivity;

public final class MenuItemActionListener implements MenuItem.OnMenuItemClickListener {

    public final int action;
    public final MainActivity activity;

    public MenuItemActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem m) {
        switch (action) {
            case 0:
                // A sync is started only while the activity is not busy; the status text is set
                // first, when that view exists.
                if (!activity.busy) {
                    if (activity.homeStatusText != null) activity.homeStatusText.setText("正在同步…");
                    activity.runAsync(new SyncCallable(activity, 4), new StateConsumer(activity, 4));
                }
                return true;
            case 1:
                activity.showStats();
                return true;
            case 2:
                activity.showSettings();
                return true;
            case 3:
                PracticeRound row = activity.session;
                // Feedback is offered only while a session row is shown; without one the click
                // does nothing.
                if (row != null) {
                    String sourceUrl = QuestionBankParser.normalizeShareUrl(row.question.source);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle("反馈此题")
                            .setMessage("将通过邮件客户端起草反馈，包含当前题目与作答信息；由你确认发送。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("邮件反馈", new ChoiceClickListener(activity, row, 1));
                    // The view-source button appears only when normalizeShareUrl accepts the
                    // question's source as a share link or an https URL.
                    if (sourceUrl != null)
                        builder.setNeutralButton("查看原文", new ChoiceClickListener(activity, sourceUrl, 2));
                    activity.showDialog(builder);
                }
                return true;
            case 4:
                activity.showSettings();
                return true;
            default:
                activity.showHome();
                return true;
        }
    }
}
