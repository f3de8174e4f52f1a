/*
 * Forwards each int it receives to the activity's navigateByDirection, so code taking an
 * IntConsumer can drive navigation.
 */
package app.quiz;

import cn.drateria.sooonpractice.MainActivity;

import java.util.function.IntConsumer;

public final class PositionConsumer implements IntConsumer {

    public final MainActivity activity;

    public PositionConsumer(MainActivity a) {
        activity = a;
    }

    @Override
    public final void accept(int p) {
        activity.navigateByDirection(p);
    }
}
