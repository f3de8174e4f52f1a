/*
 * Adapts a Runnable to a view click listener; both switch branches run the action, so kind does
 * not change what a click does.
 */
package app.quiz;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {

    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                action.run();
                return;
            default:
                action.run();
                return;
        }
    }
}
