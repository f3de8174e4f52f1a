/*
 * Registers a back callback at default priority; OnBackInvokedDispatcher exists only from Android
 * API 33 on.
 */
package app.quiz;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeCallback listener) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, listener);
    }
}
