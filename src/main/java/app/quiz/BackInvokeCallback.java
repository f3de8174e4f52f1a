/*
 * Forwards the system back gesture, delivered through the platform back-invoked callback, to the
 * activity's handleBack, so one method handles back navigation.
 */
package app.quiz;

import android.window.OnBackInvokedCallback;

import cn.drateria.sooonpractice.MainActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokeCallback(MainActivity activity) { this.activity = activity; }
    @Override public void onBackInvoked() { activity.handleBack(); }
}
