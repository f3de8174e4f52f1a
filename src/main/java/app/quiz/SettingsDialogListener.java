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
    public final EditText keywordInput;
    public final int[] dayValues;
    public final Spinner daySpinner;
    public final Switch favoriteSwitch;

    public SettingsDialogListener(MainActivity activity, EditText accuracyInput, EditText keywordInput,
                           int[] dayValues, Spinner daySpinner, Switch favoriteSwitch) {
        this.activity = activity;
        this.accuracyInput = accuracyInput;
        this.keywordInput = keywordInput;
        this.dayValues = dayValues;
        this.daySpinner = daySpinner;
        this.favoriteSwitch = favoriteSwitch;
    }

    @Override public final void onClick(DialogInterface dlg, int w) {
        MainActivity a = activity;
        int accuracy = -1;
        String raw = accuracyInput.getText().toString().trim();
        if (!raw.isEmpty()) {
            try { accuracy = Integer.parseInt(raw); } catch (NumberFormatException e) { a.showToast("正确率请输入0–100"); return; }
            if (accuracy < 0 || accuracy > 100) { a.showToast("正确率请输入0–100"); return; }
        }
        a.config.keyword = keywordInput.getText().toString().trim();
        // The spinner position indexes dayValues, so both must list the day limits in the same order.
        a.config.days = dayValues[daySpinner.getSelectedItemPosition()];
        a.config.favorite = favoriteSwitch.isChecked();
        a.config.accuracy = accuracy; a.showAdjust(a.config);
    }
}
