/*
 * Pads the view so its content clears the system bars and, on API 30 and above, the on-screen
 * keyboard.
 */
package app.quiz;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import cn.drateria.sooonpractice.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

    @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // System bar and IME insets are requested as one combined type, so each side gets the
            // larger of the two, and the bottom padding covers whichever of the keyboard or
            // navigation bar is taller.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unchanged rather than consumed.
        return insets;
    }
}
