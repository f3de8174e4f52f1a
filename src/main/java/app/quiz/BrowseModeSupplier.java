/*
 * Exposes the activity's browseMode setting as a BooleanSupplier, reading it on each call so later
 * settings changes are seen.
 */
package app.quiz;

import cn.drateria.sooonpractice.MainActivity;

import java.util.function.BooleanSupplier;

public final class BrowseModeSupplier implements BooleanSupplier {

    public final MainActivity activity;

    public BrowseModeSupplier(MainActivity a) {
        activity = a;
    }

    @Override
    public final boolean getAsBoolean() {
        return activity.settings.browseMode;
    }
}
