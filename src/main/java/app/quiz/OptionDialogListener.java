/*
 * Handles the buttons of three kinds of dialog, chosen by kind: a multi-choice category list, a
 * pair of spinners for state and order, and a copy-to-clipboard action. The two Object fields
 * carry what each kind needs and are cast only in onClick, so the constructor caller must pass
 * matching types. The first two kinds write into the activity's shared config and then redisplay
 * it through showAdjust.
 */
package app.quiz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;

import cn.drateria.sooonpractice.MainActivity;

import java.util.ArrayList;

public final class OptionDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;

    public OptionDialogListener(MainActivity activity, Object a, Object b, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = a;
        this.second = b;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        switch (kind) {
            case 0:
                boolean[] checked = (boolean[]) first;
                ArrayList<String> options = (ArrayList<String>) second;
                // Categories are rebuilt from scratch, so an unchecked box drops its option;
                // checked and options must be index-aligned, with options at least as long as
                // checked.
                activity.config.categories.clear();
                for (int index = 0; index < checked.length; index++) if (checked[index]) activity.config.categories.add(options.get(index));
                activity.showAdjust(activity.config);
                return;
            case 1:
                Spinner state = (Spinner) first, order = (Spinner) second;
                // Spinner positions index straight into PracticeSettings.STATES and ORDERS, so
                // each spinner must list its items in the same order as those arrays.
                activity.config.state = PracticeSettings.STATES[state.getSelectedItemPosition()];
                activity.config.order = PracticeSettings.ORDERS[order.getSelectedItemPosition()];
                activity.showAdjust(activity.config);
                return;
            // Every kind other than 0 or 1 copies text: first is the clip label and second the
            // copied text.
            default:
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText((String) first, (String) second));
                activity.showToast("已复制");
                return;
        }
    }
}
