/*
 * Runs when a dialog closes: it lowers the activity's open-dialog count, then restarts the
 * question timer and the auto-advance scheduling.
 */
package app.quiz;

import android.content.DialogInterface;

import cn.drateria.sooonpractice.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public DialogDismissListener(MainActivity activity) { this.activity = activity; }
    @Override public void onDismiss(DialogInterface dialog) {
        // Clamped at zero, so an extra dismiss cannot drive the count negative.
        activity.dialogDepth = Math.max(0, activity.dialogDepth - 1);
        activity.startTimer();
        activity.scheduleAutoAdvance();
    }
}
