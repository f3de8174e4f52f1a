/*
 * Dialog button listener that ignores which button was pressed and hands a fresh UpdateChecker to
 * the activity's runUpdateTask.
 */
package app.quiz;

import android.content.DialogInterface;

import cn.drateria.sooonpractice.MainActivity;

public final class FilterResetListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public FilterResetListener(MainActivity activity) { this.activity = activity; }
    @Override public void onClick(DialogInterface d, int w) { activity.runUpdateTask(new UpdateChecker()); }
}
