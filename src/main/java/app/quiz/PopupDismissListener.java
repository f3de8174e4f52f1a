/*
 * When a popup menu closes, lowers the activity's dialog depth, never below zero, and then
 * restarts the question timer and auto-advance.
 */
package app.quiz;

import android.widget.PopupMenu;

import cn.drateria.sooonpractice.MainActivity;

public final class PopupDismissListener implements PopupMenu.OnDismissListener {

    public final MainActivity activity;

    public PopupDismissListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onDismiss(PopupMenu m) {
        activity.dialogDepth = Math.max(0, activity.dialogDepth - 1);
        activity.startTimer();
        activity.scheduleAutoAdvance();
    }
}
