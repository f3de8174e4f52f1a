/*
 * Resumes answering automatically after a delay, but only if the activity's generation,
 * auto-advance setting and session token still match the ones captured when the task was created.
 */
package app.quiz;

import cn.drateria.sooonpractice.MainActivity;

public final class RestoreTask implements Runnable {
    public final MainActivity activity;
    public final long stamp;
    public final String key;

    public RestoreTask(MainActivity activity, long stamp, String key) {
        this.activity = activity;
        this.stamp = stamp;
        this.key = key;
    }

    @Override
    public final void run() {
        // A changed generation or session token means the user has moved on since the task was
        // scheduled.
        if (stamp != activity.generation || !activity.shouldAutoAdvance() || !key.equals(activity.session.token)) return;
        activity.runLoading(activity.repo::nextRow);
    }
}
