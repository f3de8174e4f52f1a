/*
 * Validates and saves the settings dialog's input when its confirm button is clicked, then redraws
 * the settings page.
 */
package app.quiz;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import cn.drateria.sooonpractice.MainActivity;

public final class SettingsConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText secondsInput;
    public final Switch autoNextSwitch;
    public final Switch pauseOnWrongSwitch;
    public SettingsConfirmListener(MainActivity activity, EditText secondsInput, Switch autoNextSwitch, Switch pauseOnWrongSwitch) {
        this.activity = activity;
        this.secondsInput = secondsInput;
        this.autoNextSwitch = autoNextSwitch;
        this.pauseOnWrongSwitch = pauseOnWrongSwitch;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        int seconds;
        // An empty or non-numeric field throws here, so the toast is shown and nothing is saved,
        // which leaves the earlier settings intact.
        try { seconds = Integer.parseInt(secondsInput.getText().toString()); } catch (NumberFormatException ignored) { activity.showToast("请输入1–30秒"); return; }
        // The parsed value must pass this range check: 0 or 31 is rejected the same way, while 1
        // and 30 are accepted.
        if (seconds < 1 || seconds > 30) { activity.showToast("请输入1–30秒"); return; }
        // Settings fields are written only after validation passes, then save persists them and
        // showSettings redraws the page with the new values.
        activity.settings.autoNext = autoNextSwitch.isChecked();
        activity.settings.pauseOnWrong = pauseOnWrongSwitch.isChecked();
        activity.settings.secondsPerQuestion = seconds;
        activity.settings.save();
        activity.showSettings();
    }
}
