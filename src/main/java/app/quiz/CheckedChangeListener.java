/*
 * Passes a compound button's new checked state, boxed as a Boolean, to a Consumer and ignores
 * which button changed.
 */
package app.quiz;

import android.widget.CompoundButton;

import java.util.function.Consumer;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  public final Consumer inner;

  public CheckedChangeListener(Consumer inner) {
    this.inner = inner;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    inner.accept(checked);
  }
}
