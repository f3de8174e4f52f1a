/*
 * Dialog button listener whose mode decides how payload is read: an UpdateInfo whose download link
 * is opened, a PracticeRound sent as feedback, or a plain URL string opened directly.
 */
package app.quiz;

import android.content.DialogInterface;

import cn.drateria.sooonpractice.MainActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    /**
     * Its runtime type must match mode: UpdateInfo for 0, PracticeRound for 1 and String
     * otherwise, or the cast in onClick throws ClassCastException.
     */
    public final Object payload;       // payload = url/round/info
    public ChoiceClickListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }
    @Override
    public void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0 -> activity.openLink(((UpdateInfo) payload).downloadUrl);
            case 1 -> activity.sendFeedback((PracticeRound) payload);
            default -> activity.openLink((String) payload);
        }
    }
}
