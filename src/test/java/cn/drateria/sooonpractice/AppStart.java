/* The README's start command: opens MainActivity under Robolectric and prints what its screen shows, then goes back home and prints that. */
package cn.drateria.sooonpractice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.start();
        System.out.println("== practice (打开即练) ==\n" + AppDriver.screen(activity));
        activity.handleBack();
        AppDriver.settle(activity);
        System.out.println("== home ==\n" + AppDriver.screen(activity));
    }
}
