/* Test helper: starts MainActivity under Robolectric, lets its executor and main looper settle, reads and taps the screen. */
package cn.drateria.sooonpractice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import com.android.internal.view.menu.MenuBuilder;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import stubs.StubServer;

final class AppDriver {
    /**
     * This is the temporary copy the stub server serves from. It is static, so one copy and one
     * server are shared by every test in the JVM, and a test that edits a file must restore it.
     */
    static Path served;

    /**
     * setup drives the activity through create, start and resume; focus is then given to the
     * window, and background work is drained before the controller is returned.
     */
    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup().windowFocusChanged(true);
        settle(controller.get());
        return controller;
    }

    static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Runs queued background work and main-thread posts until the activity is idle. */
    static void settle(MainActivity activity) throws Exception {
        // Each round first runs pending main-thread tasks and then waits up to 30 seconds for an
        // empty task on the executor, which gives work submitted before it time to run. A second
        // idle handles what that work posted back. The loop stops once neither busy nor
        // checkingUpdate is set, and fails after 100 rounds.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A shut-down executor would reject submit, so the wait is skipped then.
            if (!activity.executor.isShutdown())
                activity.executor.submit(() -> null).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.busy && !activity.checkingUpdate) return;
        }
        throw new AssertionError("activity stays busy");
    }

    /**
     * The walk is depth-first and keeps only shown views. Buttons are TextViews, so their labels
     * are found too.
     */
    static List<TextView> views(View view, List<TextView> found) {
        if (view instanceof TextView && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** The texts of the current screen, or of the dialog on top of it. */
    static String screen(MainActivity activity) {
        // A dismissed dialog remains the latest one, so isShowing decides whether the dialog or
        // the activity is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        // Each view's text ends with a newline, which lets tests match several adjacent texts as
        // one string containing \n.
        for (TextView view : views(root, new ArrayList<>())) text.append(view.getText()).append('\n');
        return text.toString();
    }

    static TextView find(MainActivity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        // The text must match the whole label exactly, and the first match in tree order wins.
        for (TextView view : views(root, new ArrayList<>()))
            if (view.getText().toString().equals(label)) return view;
        throw new AssertionError("no " + label + " in\n" + screen(activity));
    }

    static void tap(MainActivity activity, String label) throws Exception {
        find(activity, label).performClick();
        settle(activity);
    }

    /** Opens 更多 and picks the item with the given title. */
    static void menu(MainActivity activity, String title) throws Exception {
        activity.moreButton.performClick();
        // Idling lets the click's popup be built before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                ((MenuBuilder) popup.getMenu()).performItemAction(item, 0);
                popup.dismiss();
                settle(activity);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Starts the stub HTTPS server once, on a copy of stubs/www that a test may change. */
    static synchronized Path stub() throws Exception {
        // Files.walk visits a directory before its entries, so each directory is created before
        // any file is copied into it.
        if (served == null) {
            served = Files.createTempDirectory("www");
            Path www = Paths.get("stubs", "www");
            try (var files = Files.walk(www)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = served.resolve(www.relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(copy);
                    else Files.copy(file, copy);
                }
            }
            // The server listens on 443, the default https port, and is started only once.
            StubServer.start(served, 443);
        }
        return served;
    }
}
