/*
 * A scroll view that turns a clearly horizontal drag into a page swipe. dispatchTouchEvent records
 * where the touch starts and decides whether a swipe may begin. onInterceptTouchEvent watches
 * moves and takes over the gesture once it is clearly horizontal. onTouchEvent reports the
 * direction on release. downX, downY, swiping and lockedVertical carry state through one gesture,
 * and distances are compared in dp using density.
 */
package app.quiz;

import android.view.MotionEvent;
import android.widget.ScrollView;

import cn.drateria.sooonpractice.MainActivity;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class SwipeScrollView extends ScrollView {

    public final BooleanSupplier canSwipe;
    public final IntConsumer onSwipe;
    public final Runnable onTouchStart;
    public final Runnable onTouchEnd;
    public final float density;

    public float downX, downY;
    public boolean swiping;
    /**
     * True when this gesture may only scroll vertically; it is cleared only on the next
     * ACTION_DOWN.
     */
    public boolean lockedVertical;

    public SwipeScrollView(MainActivity activity, BooleanSupplier canSwipe, IntConsumer onSwipe,
                    Runnable onTouchStart, Runnable onTouchEnd) {
        super(activity);
        this.canSwipe = canSwipe;
        this.onSwipe = onSwipe;
        this.onTouchStart = onTouchStart;
        this.onTouchEnd = onTouchEnd;
        density = activity.getResources().getDisplayMetrics().density;
        setFillViewport(true);
        setClipToPadding(false);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            // Swiping is off, or the touch starts within 24dp of a side edge: no swipe paging.
            boolean locked;
            if (canSwipe.getAsBoolean()) {
                float x = downX / density;
                float width = getWidth() / density;
                // On a 400dp wide view, touches left of 24dp or right of 376dp start locked.
                locked = x < 24.0F || x > width - 24.0F;
            } else {
                locked = true;
            }
            lockedVertical = locked;
            onTouchStart.run();
        }
        // A second finger rules out swiping for the rest of the gesture.
        if (ev.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN) lockedVertical = true;
        try {
            return super.dispatchTouchEvent(ev);
        } finally {
            // Runs in finally, after the scroll view has handled the release, so the end callback
            // fires even if dispatch throws.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swiping = false;
                onTouchEnd.run();
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !lockedVertical) {
            float dx = (ev.getX() - downX) / density;
            float dy = (ev.getY() - downY) / density;
            // A drag of 16dp that is at least as vertical as horizontal locks to scrolling first.
            if (!swiping && Math.abs(dy) >= 16.0F
                    && Math.abs(dy) >= Math.abs(dx)) lockedVertical = true;
            else if (!swiping && Math.abs(dx) >= 24.0F
                    && Math.abs(dx) > Math.abs(dy) * 1.5F) {
                // Cancels the scroll view's own drag before taking the events: dx 30dp with dy
                // 10dp qualifies, since 30 exceeds 1.5 times 10.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                swiping = true;
            }
        }
        // Returning true routes the rest of the gesture to this view's onTouchEvent.
        return swiping || super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // Without a swipe, it behaves as a plain scroll view.
        if (!swiping) return super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !lockedVertical && canSwipe.getAsBoolean()) {
            float dx = (ev.getX() - downX) / density;
            float dy = (ev.getY() - downY) / density;
            // Swipe left moves forward (1), swipe right moves back (-1).
            int direction;
            // Paging needs at least 72dp of horizontal travel and more than 1.5 times the vertical
            // travel: dx -80dp with dy 20dp gives direction 1.
            if (Math.abs(dx) >= 72.0F && Math.abs(dx) >= 24.0F && Math.abs(dx) > Math.abs(dy) * 1.5F) {
                direction = dx < 0.0F ? 1 : -1;
            } else {
                direction = 0;
            }
            if (direction != 0) onSwipe.accept(direction);
        }
        // Swipe events are consumed even when too short to page.
        return true;
    }
}
