/*
 * A Consumer whose accept only casts its argument to Boolean, so a non-Boolean throws.
 */
package app.quiz;

import java.util.function.Consumer;

public final class BooleanConsumer implements Consumer {
    // Accepts a Boolean and ignores it.
    @Override public final void accept(Object o) { Boolean value = (Boolean) o; }
}
