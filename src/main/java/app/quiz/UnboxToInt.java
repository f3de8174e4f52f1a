/*
 * Unboxes an Integer to int; a null or non-Integer argument throws.
 */
package app.quiz;

import java.util.function.ToIntFunction;

public final class UnboxToInt implements ToIntFunction {
    @Override public final int applyAsInt(Object o) { return ((Integer) o).intValue(); }
}
