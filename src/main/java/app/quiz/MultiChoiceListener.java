/*
 * Stores each multi-choice dialog toggle in the caller's boolean array at the clicked item's
 * index.
 */
package app.quiz;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
  public final boolean[] marked;

  public MultiChoiceListener(boolean[] marked) {
    this.marked = marked;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which, boolean checked) {
    marked[which] = checked;
  }
}
