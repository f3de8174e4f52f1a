/*
 * A dialog click handler that validates the settings inputs, copies them into the activity's
 * config and then calls showAdjust with it. An empty accuracy field stores -1. A non-number, or a
 * value outside 0 to 100, shows a message and returns before any config field changes.
 */
package app.quiz;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import cn.drateria.sooonpractice.MainActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText accuracyInput;
    public final EditText categoryInput;
    public final int[] modeValues;
    public final Spinner modeSpinner;
    public final Switch shuffleSwitch;

    public SettingsDialogListener(MainActivity activity, EditText accuracyInput, EditText categoryInput,
                           int[] modeValues, Spinner modeSpinner, Switch shuffleSwitch) {
        this.activity = activity;
        this.accuracyInput = accuracyInput;
        this.categoryInput = categoryInput;
        this.modeValues = modeValues;
        this.modeSpinner = modeSpinner;
        this.shuffleSwitch = shuffleSwitch;
    }

    @Override public final void onClick(DialogInterface dlg, int w) {
        MainActivity a = activity;
        int min = -1;
        String raw = accuracyInput.getText().toString().trim();
        if (!raw.isEmpty()) {
            try { min = Integer.parseInt(raw); } catch (NumberFormatException e) { a.showToast("正确率请输入0–100"); return; }
            if (min < 0 || min > 100) { a.showToast("正确率请输入0–100"); return; }
        }
        a.config.keyword = categoryInput.getText().toString().trim();
        // The spinner position indexes modeValues, so both must list the modes in the same order.
        a.config.days = modeValues[modeSpinner.getSelectedItemPosition()];
        a.config.favorite = shuffleSwitch.isChecked();
        a.config.accuracy = min; a.showAdjust(a.config);
    }
}
