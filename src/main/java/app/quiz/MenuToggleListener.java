/*
 * Flips the saved browseMode setting from the popup's toggle item, persists it, closes the popup
 * and posts a redraw of the practice screen.
 */
package app.quiz;

import android.view.MenuItem;
import android.widget.PopupMenu;

import cn.drateria.sooonpractice.MainActivity;

public final class MenuToggleListener implements MenuItem.OnMenuItemClickListener {
    public final MainActivity activity;
    public final PopupMenu menu;

    public MenuToggleListener(MainActivity activity, PopupMenu menu) {
        this.activity = activity;
        this.menu = menu;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        UiSettings settings = activity.settings;
        settings.browseMode = !settings.browseMode;
        settings.save();
        this.menu.dismiss();
        // Posted to the main thread instead of run inline, so the redraw happens after this click
        // handler returns; kind 27 calls showPractice(false).
        activity.postToMain(new ActionTask(activity, 27));
        return true;
    }
}
