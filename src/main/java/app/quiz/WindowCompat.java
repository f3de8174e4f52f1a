/*
 * Lets the content draw behind the system bars; Window.setDecorFitsSystemWindows exists only from
 * Android API 30 on.
 */
package app.quiz;

import android.view.Window;

public abstract class WindowCompat {
    public static void applyEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
