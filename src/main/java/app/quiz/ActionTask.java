/*
 * Runs one of a fixed set of UI actions, chosen by the integer kind given at construction, so one
 * Runnable type can be posted or attached as the handler for many buttons and events. Almost every
 * kind casts target to MainActivity and then either calls one of its screen, navigation or task
 * methods, or builds a dialog prefilled from its current config or settings and hands it to
 * showDialog. The apply listeners attached to those dialogs receive the dialog's own views or
 * arrays. Any kind outside 0–27 treats target as the AppDatabase and closes it.
 */
package app.quiz;

import android.app.AlertDialog;
import android.database.Cursor;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import cn.drateria.sooonpractice.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run: values 0–27 each have their own case, and any other value takes
     * the default branch.
     */
    public final int kind;
    /**
     * Cast in run to whatever the kind expects: MainActivity for 0–27 and AppDatabase for any
     * other kind. Pairing a kind with the wrong object fails with a ClassCastException when run
     * executes.
     */
    public final Object target;

    public ActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((MainActivity) target).runLoading(new SyncCallable((MainActivity) target, 3));
                return;
            case 1: {
                MainActivity activity = (MainActivity) target;
                // Reapplied before any redraw, and also when the activity is not ready or is busy;
                // in that case nothing else happens.
                activity.applyImmersiveMode();
                if (activity.ready && !activity.busy) {
                    // Redraws the screen that the screen string names. For example, screen
                    // "practice" with a null session fails this test, matches none of the later
                    // names and ends on showHome, as any unlisted name does.
                    if (activity.screen.equals("practice") && activity.session != null) {
                        activity.showPractice(false);
                        return;
                    }
                    if (activity.screen.equals("settings")) {
                        activity.showSettings();
                        return;
                    }
                    if (activity.screen.equals("adjust")) {
                        // Passes the current config here, where cases 15 and 18 pass null.
                        activity.showAdjust(activity.config);
                        return;
                    }
                    if (activity.screen.equals("stats")) {
                        activity.showStats();
                        return;
                    } else if (activity.screen.equals("about")) {
                        activity.showAbout();
                        return;
                    } else {
                        activity.showHome();
                        return;
                    }
                }
                return;
            }
            case 2:
                MainActivity.drainPendingActions((MainActivity) target);
                return;
            case 3: {
                MainActivity activity = (MainActivity) target;
                // Builds the queue-rule dialog: a state spinner and an order spinner, each
                // preselected at the index of the current config value in its option array.
                LinearLayout column = activity.viewFactory.createColumn();
                column.setPadding(activity.viewFactory.dpToPx(24.0f), activity.viewFactory.dpToPx(12.0f), activity.viewFactory.dpToPx(24.0f), activity.viewFactory.dpToPx(12.0f));
                ThemeViewFactory.addFullWidthView(column, activity.viewFactory.createTextView("作答状态", 14, activity.viewFactory.mutedColor, false));
                String[] states = PracticeSettings.STATES;
                // indexOf yields -1 if the saved state is missing from STATES, and that -1 is
                // passed on unchanged as the initial selection.
                Spinner stateSpinner = activity.createSpinner(states, Arrays.asList(states).indexOf(activity.config.state));
                ThemeViewFactory.addFullWidthView(column, stateSpinner);
                activity.viewFactory.addSpacer(column, 12);
                ThemeViewFactory.addFullWidthView(column, activity.viewFactory.createTextView("排序", 14, activity.viewFactory.mutedColor, false));
                String[] orders = PracticeSettings.ORDERS;
                Spinner orderSpinner = activity.createSpinner(orders, Arrays.asList(orders).indexOf(activity.config.order));
                ThemeViewFactory.addFullWidthView(column, orderSpinner);
                // The apply listener receives the spinners themselves, so it reads their selection
                // when clicked; cancel has a null listener and only closes the dialog.
                activity.showDialog(new AlertDialog.Builder(activity).setTitle("队列规则").setView(column).setNegativeButton("取消", null).setPositiveButton("应用", new OptionDialogListener(activity, stateSpinner, orderSpinner, 1)));
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                ArrayList<String> categories = new ArrayList<>();
                // Collects the distinct, non-deleted, non-empty categories in sorted order;
                // try-with-resources closes the cursor even if reading a row throws.
                try (Cursor cursor = activity.database.getReadableDatabase().rawQuery("SELECT DISTINCT category FROM questions WHERE deleted=0 AND category<>'' ORDER BY category", null)) {
                    while (cursor.moveToNext()) {
                        categories.add(cursor.getString(0));
                    }
                }
                // Empty entry stands for questions without a category
                categories.add(0, "");
                // After the insert at index 0, labels, checked and categories share indexes. With
                // categories A and B in the database, index 0 is the empty category shown with the
                // uncategorized label, 1 is A and 2 is B.
                String[] labels = new String[categories.size()];
                boolean[] checked = new boolean[categories.size()];
                for (int i = 0; i < categories.size(); i++) {
                    labels[i] = categories.get(i).isEmpty() ? "未分类" : categories.get(i);
                    // An item starts checked when config.categories already holds its exact
                    // string, the empty string included.
                    checked[i] = activity.config.categories.contains(categories.get(i));
                }
                // The same checked array object goes to both listeners, so the apply listener
                // reads whatever is in that array at click time, together with the category
                // strings. Per the title, leaving every item unchecked means all categories.
                activity.showDialog(new AlertDialog.Builder(activity).setTitle("分类 · 不选则全部").setMultiChoiceItems(labels, checked, new MultiChoiceListener(checked)).setNegativeButton("取消", null).setPositiveButton("应用", new OptionDialogListener(activity, checked, categories, 0)));
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) target;
                // Builds the other-conditions dialog: keyword, update window, favorites-only
                // switch and maximum accuracy, each prefilled from config.
                LinearLayout column = activity.viewFactory.createColumn();
                column.setPadding(activity.viewFactory.dpToPx(24.0f), activity.viewFactory.dpToPx(12.0f), activity.viewFactory.dpToPx(24.0f), activity.viewFactory.dpToPx(12.0f));
                EditText keywordText = new EditText(activity);
                keywordText.setSingleLine(true);
                keywordText.setHint("题干关键词");
                keywordText.setText(activity.config.keyword);
                ThemeViewFactory.addFullWidthView(column, keywordText);
                // Spinner position i stands for dayOptions[i] days, with 0 meaning no limit. The
                // same array goes to the apply listener so it can map the selection back to days.
                int[] dayOptions = {0, 7, 30, 90};
                int selectedIndex = 0;
                // A stored value that is not in the table, such as 14, matches nothing and leaves
                // selectedIndex at 0, the no-limit entry.
                for (int i = 0; i < dayOptions.length; i++) {
                    if (dayOptions[i] == activity.config.days) {
                        selectedIndex = i;
                    }
                }
                Spinner daySpinner = activity.createSpinner(new String[]{"更新时间不限", "近7天更新", "近30天更新", "近90天更新"}, selectedIndex);
                ThemeViewFactory.addFullWidthView(column, daySpinner);
                // The apply listener receives this switch itself, together with both text fields,
                // the day table and the spinner.
                Switch favoritesSwitch = activity.createSwitch("仅收藏", activity.config.favorite, new BooleanConsumer());
                ThemeViewFactory.addFullWidthView(column, favoritesSwitch);
                EditText accuracyText = new EditText(activity);
                accuracyText.setSingleLine(true);
                accuracyText.setInputType(InputType.TYPE_CLASS_NUMBER);
                accuracyText.setHint("正确率上限 %（留空不限）");
                int maxAccuracy = activity.config.accuracy;
                // A negative maxAccuracy stands for no limit and leaves the field empty so the
                // hint shows; 0 and above are shown as the number.
                if (maxAccuracy >= 0) {
                    accuracyText.setText(Integer.toString(maxAccuracy));
                }
                ThemeViewFactory.addFullWidthView(column, accuracyText);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("其他条件");
                // The column is wrapped in a ScrollView so the four controls can be scrolled when
                // the dialog is short.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setFillViewport(true);
                scrollView.setClipToPadding(false);
                scrollView.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                activity.showDialog(builder.setView(scrollView).setNegativeButton("取消", null).setPositiveButton("应用", new SettingsDialogListener(activity, accuracyText, keywordText, dayOptions, daySpinner, favoritesSwitch)));
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) target;
                // Runs QueryCallable on the in-memory config through the loading path; case 14
                // does the same with the filter reloaded from storage.
                activity.runLoading(new QueryCallable(activity, activity.config, 1));
                return;
            }
            case 7:
                ((MainActivity) target).openLink("https://practice.example/app/battle-simulate/dist/#/about");
                return;
            case 8:
                ((MainActivity) target).sendFeedback(null);
                return;
            case 9: {
                MainActivity activity = (MainActivity) target;
                // With no update found yet, the update check runs. Once pendingUpdate is set, the
                // dialog shows its version, size and SHA-256 and offers browser download, re-check
                // or cancel.
                UpdateInfo updateInfo = activity.pendingUpdate;
                if (updateInfo == null) {
                    activity.runUpdateTask(new UpdateChecker());
                    return;
                }
                activity.showDialog(new AlertDialog.Builder(activity).setTitle("下载 ".concat(updateInfo.versionName)).setMessage("将在浏览器中下载，由系统确认安装。请覆盖安装，不要卸载旧版。\n\n大小：" + updateInfo.size + " 字节\nSHA-256（供手动核对）：\n" + updateInfo.sha256 + "\n\nApp 不读取或校验浏览器下载的文件。").setNegativeButton("取消", null).setNeutralButton("重新检查", new FilterResetListener(activity)).setPositiveButton("浏览器下载", new ChoiceClickListener(activity, updateInfo, 0)));
                return;
            }
            case 10:
                ((MainActivity) target).handleBack();
                return;
            case 11: {
                MainActivity activity = (MainActivity) target;
                // The popup only opens when the activity is ready, not busy and has a more button,
                // since that button is the popup's anchor.
                if (activity.ready && !activity.busy && activity.moreButton != null) {
                    final PopupMenu popupMenu = new PopupMenu(activity, activity.moreButton);
                    // Counts the popup as an open dialog and stops auto-advance and the timer
                    // before showing it. The dismiss listener is set before show, so closing the
                    // popup by any route reaches it.
                    activity.dialogDepth++;
                    activity.cancelAutoAdvance();
                    activity.pauseTimer();
                    popupMenu.setOnDismissListener(new PopupDismissListener(activity));
                    // The home screen gets sync, statistics and settings items. Every other screen
                    // gets the mode toggle, feedback, settings and back-to-home items. The action
                    // index tells MenuItemActionListener which item was chosen: 0–2 on home, 3–5
                    // elsewhere.
                    if (activity.screen.equals("home")) {
                        popupMenu.getMenu().add("同步题库").setOnMenuItemClickListener(new MenuItemActionListener(activity, 0));
                        popupMenu.getMenu().add("统计").setOnMenuItemClickListener(new MenuItemActionListener(activity, 1));
                        popupMenu.getMenu().add("设置").setOnMenuItemClickListener(new MenuItemActionListener(activity, 2));
                    } else {
                        MenuItem switchItem = popupMenu.getMenu().add("切题模式");
                        switchItem.setCheckable(true);
                        // The toggle and the feedback item are both disabled without a session.
                        // The toggle's check mark mirrors settings.browseMode, which
                        // MenuToggleListener flips.
                        switchItem.setEnabled(activity.session != null);
                        switchItem.setChecked(activity.settings.browseMode);
                        switchItem.setOnMenuItemClickListener(new MenuToggleListener(activity, popupMenu));
                        MenuItem feedbackItem = popupMenu.getMenu().add("反馈此题");
                        feedbackItem.setEnabled(activity.session != null);
                        feedbackItem.setOnMenuItemClickListener(new MenuItemActionListener(activity, 3));
                        popupMenu.getMenu().add("设置").setOnMenuItemClickListener(new MenuItemActionListener(activity, 4));
                        popupMenu.getMenu().add("返回首页").setOnMenuItemClickListener(new MenuItemActionListener(activity, 5));
                    }
                    popupMenu.show();
                    return;
                }
                return;
            }
            case 12: {
                MainActivity activity = (MainActivity) target;
                // Builds the auto-advance dialog from settings: two switches and a seconds field
                // whose label gives the range 1–30.
                LinearLayout column = activity.viewFactory.createColumn();
                column.setPadding(activity.viewFactory.dpToPx(24.0f), activity.viewFactory.dpToPx(12.0f), activity.viewFactory.dpToPx(24.0f), activity.viewFactory.dpToPx(12.0f));
                Switch autoAdvanceSwitch = activity.createSwitch("自动切到下一题", activity.settings.autoNext, new BooleanConsumer());
                ThemeViewFactory.addFullWidthView(column, autoAdvanceSwitch);
                Switch pauseSwitch = activity.createSwitch("答错时暂停一次", activity.settings.pauseOnWrong, new BooleanConsumer());
                ThemeViewFactory.addFullWidthView(column, pauseSwitch);
                activity.viewFactory.addSpacer(column, 12);
                ThemeViewFactory.addFullWidthView(column, activity.viewFactory.createTextView("答后等待秒数（1–30）", 14, activity.viewFactory.mutedColor, false));
                EditText secondsText = new EditText(activity);
                secondsText.setSingleLine(true);
                secondsText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Prefilled with the stored secondsPerQuestion. This dialog does not check the 1–30 range
                // itself; the raw field goes to the save listener together with both switches.
                secondsText.setText(Integer.toString(activity.settings.secondsPerQuestion));
                ThemeViewFactory.addFullWidthView(column, secondsText);
                activity.showDialog(new AlertDialog.Builder(activity).setTitle("自动切题").setView(column).setNegativeButton("取消", null).setPositiveButton("保存", new SettingsConfirmListener(activity, secondsText, autoAdvanceSwitch, pauseSwitch)));
                return;
            }
            case 13:
                ((MainActivity) target).showAbout();
                return;
            case 14: {
                MainActivity activity = (MainActivity) target;
                // Ignored while busy. Otherwise it queries with the saved filter, not the
                // in-memory config used by case 6.
                if (!activity.busy) {
                    activity.runLoading(new QueryCallable(activity, activity.repo.loadFilter(), 1));
                    return;
                }
                return;
            }
            case 15:
                ((MainActivity) target).showAdjust(null);
                return;
            case 16:
                ((MainActivity) target).runLoading(new SyncCallable((MainActivity) target, 3));
                return;
            case 17:
                ((MainActivity) target).navigateByDirection(1);
                return;
            case 18:
                ((MainActivity) target).showAdjust(null);
                return;
            case 19:
                ((MainActivity) target).showHome();
                return;
            case 20:
                ((MainActivity) target).navigateByDirection(-1);
                return;
            case 21:
                ((MainActivity) target).navigateByDirection(1);
                return;
            case 22:
                ((MainActivity) target).navigateByDirection(0);
                return;
            case 23: {
                MainActivity activity = (MainActivity) target;
                // Needs an active, idle activity and a current session. The question id is read
                // now, so the task is tied to the question shown at the moment of the call.
                if (activity.isActive() && !activity.busy) {
                    PracticeRound queueRow = activity.session;
                    if (queueRow != null) {
                        activity.runAsync(new TaskCallable(activity, queueRow.question.hash, 1), new StateConsumer(activity, 5));
                        return;
                    }
                    return;
                }
                return;
            }
            case 24: {
                MainActivity activity = (MainActivity) target;
                // Paired with case 25: this case sets skipAutoAdvance and cancels any pending
                // advance, while case 25 clears the flag and schedules an advance again.
                activity.skipAutoAdvance = true;
                activity.cancelAutoAdvance();
                return;
            }
            case 25: {
                MainActivity activity = (MainActivity) target;
                activity.skipAutoAdvance = false;
                activity.scheduleAutoAdvance();
                return;
            }
            case 26:
                ((MainActivity) target).recreate();
                return;
            case 27:
                ((MainActivity) target).showPractice(false);
                return;
            default:
                ((AppDatabase) target).close();
                return;
        }
    }
}
