/*
 * Loads the practice UI preferences from the private lite_ui store into public fields, with
 * defaults for missing keys. Callers change the fields and call save to write all of them back at
 * once.
 */
package app.quiz;

import android.content.Context;
import android.content.SharedPreferences;

import cn.drateria.sooonpractice.MainActivity;

public final class UiSettings {
    public final SharedPreferences prefs;
    public boolean autoStart;
    public boolean autoNext;
    public boolean showProgress;
    public boolean browseMode;
    public boolean pauseOnWrong;
    public int secondsPerQuestion;

    public UiSettings(MainActivity activity) {
        prefs = activity.getSharedPreferences("lite_ui", Context.MODE_PRIVATE);
        autoStart = prefs.getBoolean("auto_start", true);
        autoNext = prefs.getBoolean("auto_next", true);
        showProgress = prefs.getBoolean("progress", false);
        browseMode = prefs.getBoolean("browse_mode", false);
        pauseOnWrong = prefs.getBoolean("pause_on_wrong", false);
        // The per-question time is clamped to 1..30 seconds, with 2 as the default: a stored 0
        // loads as 1 and 45 loads as 30.
        secondsPerQuestion = Math.max(1, Math.min(30, prefs.getInt("seconds", 2)));
    }
    /**
     * apply writes asynchronously and in full, so every field is saved, changed or not.
     */
    public final void save() {
        prefs.edit()
                .putBoolean("auto_start", autoStart)
                .putBoolean("auto_next", autoNext)
                .putBoolean("progress", showProgress)
                .putBoolean("browse_mode", browseMode)
                .putBoolean("pause_on_wrong", pauseOnWrong)
                .putInt("seconds", secondsPerQuestion)
                .apply();
    }
}
