/*
 * Runnable whose mode picks the step. Mode 0 runs a Callable and sends the outcome through
 * postToMain: its result wrapped in a mode-1 UiTask, or its exception wrapped in MainActivityTask.
 * Mode 1 delivers a result to a Consumer. Other modes store update-check results on the activity.
 */
package app.quiz;

import cn.drateria.sooonpractice.MainActivity;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public final class UiTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object value;
    public final Object payload;

    public UiTask(MainActivity activity, Object value, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Callable callable = (Callable) value;
                Consumer consumer = (Consumer) payload;
                try {
                    // Any exception from the callable, checked or unchecked, is caught and posted,
                    // so the failure reaches the activity instead of ending this run silently.
                    Object result = callable.call();
                    activity.postToMain(new UiTask(activity, consumer, result));
                } catch (Exception error) {
                    activity.postToMain(new MainActivityTask(activity, error, 1));
                }
                break;
            }

            case 1: {
                Consumer resultConsumer = (Consumer) payload;

                // A result that arrives after the activity is destroyed is dropped, and busy is
                // cleared before the consumer runs.
                if (!activity.isDestroyed()) {
                    activity.busy = false;
                    resultConsumer.accept(value);
                }
                break;
            }
            default: {
                UpdateInfo updateInfo = (UpdateInfo) value;
                String message = (String) payload;

                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    activity.checkingUpdate = false;
                    activity.pendingUpdate = updateInfo;
                    activity.updateMessage = message;

                    // The about screen is redrawn only while it is the current screen, so it shows
                    // the newly stored update info at once.
                    if (activity.screen.equals("about")) {
                        activity.showAbout();
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a mode-1 task; here the Consumer comes second, unlike in the four-argument
     * constructor, and is stored in payload.
     */
    public UiTask(MainActivity activity, Consumer payload, Object value) {
        this.mode = 1;
        this.activity = activity;
        this.payload = payload;
        this.value = value;
    }
}
