/*
 * Builds Android views in code, styled for the system's light or dark mode. The constructor reads
 * the night-mode bits once and fixes a color palette. The creation methods use those colors and
 * turn dp sizes into pixels through dpToPx, which uses the activity's display density. Buttons are
 * text views whose rounded card background is wrapped in a ripple, and their clicks run a
 * Runnable.
 */
package app.quiz;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.sooonpractice.MainActivity;

public final class ThemeViewFactory {
  public final int blueColor = Color.rgb(34, 139, 230);
  public final int greenColor = Color.rgb(64, 192, 87);
  public final int redColor = Color.rgb(250, 82, 82);
  public final MainActivity activity;
  public final boolean dark;
  public final int backgroundColor;
  public final int textColor;
  public final int mutedColor;
  public final int borderColor;
  public final int highlightColor;

  public ThemeViewFactory(MainActivity activity) {
    this.activity = activity;
    // Masking keeps only the night bits of uiMode and drops flags such as the device type; an
    // undefined night mode counts as light.
    int mode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    dark = mode == Configuration.UI_MODE_NIGHT_YES;
    backgroundColor = Color.parseColor(dark ? "#1f1f1f" : "#ffffff");
    textColor = Color.parseColor(dark ? "#c9c9c9" : "#000000");
    mutedColor = Color.parseColor("#868e96");
    borderColor = Color.parseColor(dark ? "#424242" : "#dee2e6");
    highlightColor = Color.parseColor(dark ? "#18384f" : "#e9f3fc");
  }

  public final LinearLayout createColumn() {
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  /**
   * Static because it uses no theme state: the child fills the parent's width and wraps its
   * content's height.
   */
  public static void addFullWidthView(LinearLayout parent, View child) {
    parent.addView(child, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public final void addSpacer(LinearLayout parent, int heightDp) {
    View spacer = new View(activity);
    // Only the height matters in a vertical column, so the width is one pixel; for example 8 dp at
    // density 2.0 gives 16 px.
    parent.addView(spacer, new LinearLayout.LayoutParams(1, dpToPx(heightDp)));
  }

  public final TextView createTextView(String text, int sizeSp, int color, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    // "tnum" asks for tabular figures, so every digit has the same width and changing numbers
    // don't shift the text.
    view.setFontFeatureSettings("tnum");
    view.setIncludeFontPadding(false);
    // Adds 3 dp of extra space between lines; the 1.0 multiplier keeps the font's normal line
    // height.
    view.setLineSpacing(dpToPx(3), 1.0f);
    if (bold) {
      view.setTypeface(null, Typeface.BOLD);
    }
    return view;
  }

  public final TextView createButton(String text, boolean primary, Runnable listener) {
    TextView button = createTextView(text, 16, primary ? Color.WHITE : blueColor, true);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dpToPx(48));
    button.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
    // Primary buttons are filled; secondary ones are outlined.
    GradientDrawable background = createCardDrawable(
        primary ? blueColor : Color.TRANSPARENT,
        primary ? Color.TRANSPARENT : borderColor,
        4);
    // The ripple color 0x33228be6 is blueColor (34, 139, 230) at alpha 0x33, about 20%. A null
    // mask makes the ripple use the background layer's shape.
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x33228be6),
        background,
        null));
    button.setFocusable(true);
    button.setClickable(true);
    button.setOnClickListener(new RunnableClickListener(listener));
    return button;
  }

  public final GradientDrawable createCardDrawable(int color, int strokeColor, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dpToPx(radiusDp));
    // A transparent stroke color means no border, so filled primary buttons get no outline.
    if (strokeColor != Color.TRANSPARENT) {
      drawable.setStroke(dpToPx(1), strokeColor);
    }
    return drawable;
  }

  public final int dpToPx(float dp) {
    // Rounds to the nearest pixel; for example 14 dp at density 2.75 is 38.5, which becomes 39 px.
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Wraps a Runnable as a click listener and ignores which view was clicked.
   */
  private static final class RunnableClickListener implements View.OnClickListener {
    private final Runnable inner;

    RunnableClickListener(Runnable inner) {
      this.inner = inner;
    }

    @Override
    public void onClick(View view) {
      inner.run();
    }
  }
}
