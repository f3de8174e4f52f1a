/*
 * Scrolls the given ScrollView to the stored vertical offset, with horizontal position 0, when
 * run.
 */
package app.quiz;

import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable {
    public final ScrollView view;
    public final int scrollY;
    public ScrollRunnable(ScrollView v, int y) { view = v; scrollY = y; }
    @Override public final void run() { view.scrollTo(0, scrollY); }
}
