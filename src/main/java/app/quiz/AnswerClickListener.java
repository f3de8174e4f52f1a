/*
 * Submits the tapped option as the answer to the current session question.
 */
package app.quiz;

import android.view.View;
import android.widget.TextView;

import cn.drateria.sooonpractice.MainActivity;

public final class AnswerClickListener
		implements View.OnClickListener {
	public final MainActivity activity;
	public final int index;

	public AnswerClickListener(MainActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		// Taps are ignored while the activity is inactive or busy, when there is no session, when
		// an answer is already recorded, or after a correct answer.
		if (!activity.isActive() || activity.busy || activity.session == null || activity.session.choice >= 0 || activity.behindFrontier)
			return;
		activity.pauseTimer();
		// Disabling every option prevents a second submission while the answer is saved in the
		// background.
		for (TextView button : activity.choiceViews) button.setEnabled(false);
		activity.runAsync(new AnswerSubmitTask(
				activity,
				activity.session,
				index,
				activity.elapsedAccumulated
		), new StateConsumer(activity, 3));
	}
}
