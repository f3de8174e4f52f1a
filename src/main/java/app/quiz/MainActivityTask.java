/*
 * Carries out three kinds of activity work, selected by mode. Mode 0 runs an action now or queues
 * it until the activity is active. Mode 1 reports a failure and restores a usable screen. The
 * default mode performs an update check and posts its result to the main thread as a UiTask.
 */
package app.quiz;

import android.app.AlertDialog;
import android.os.Build;

import cn.drateria.sooonpractice.MainActivity;
import cn.drateria.sooonpractice.lite.R;

import java.util.concurrent.Callable;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public MainActivityTask(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity a = activity;
                Runnable r = (Runnable) payload;
                // A destroyed or finishing activity drops the action entirely; an inactive one
                // keeps it in pendingActions to run later.
                if (!a.isDestroyed() && !a.isFinishing()) {
                    if (a.isActive()) r.run();
                    else a.pendingActions.addLast(r);
                }
                return;
            }
            case 1: {
                Exception exception = (Exception) payload;
                MainActivity a = activity;
                if (!a.isDestroyed()) {
                    // Clears busy so that input is accepted again after the failure.
                    a.busy = false;
                    // Before the first successful load there is nothing else to show, so a retry
                    // button is offered; otherwise an open practice session is redrawn.
                    if (!a.ready) {
                        a.showHeader(a.getString(R.string.app_name), false);
                        ThemeViewFactory.addFullWidthView(a.createPage(), a.viewFactory.createButton("重试", true, new ActionTask(a, 26)));
                    } else if (a.screen.equals("practice") && a.session != null) a.showPractice(false);
                    a.showDialog(new AlertDialog.Builder(a).setTitle("未能完成").setMessage(exception.getMessage()).setPositiveButton("关闭", null));
                }
                return;
            }
            default: {
                String message;
                MainActivity a = activity;
                Callable cb = (Callable) payload;
                // only set when a newer, installable version exists
                UpdateInfo found = null;
                try {
                    UpdateInfo info = (UpdateInfo) cb.call();
                    // A version code of 9 or lower is reported as already up to date.
                    if (info.versionCode <= 9) message = "当前已是最新版本";
                    else if (info.minSdk > Build.VERSION.SDK_INT)
                        message = "新版需要更高版本的 Android，当前设备暂不支持";
                    else {
                        found = info;
                        message = "发现新版 " + info.versionName + " (" + info.versionCode + ")";
                    }
                } catch (Exception e) {
                    message = "检查失败，请检查网络或稍后重试";
                }
                a.postToMain(new UiTask(a, found, message, 2));
                return;
            }
        }
    }
}
