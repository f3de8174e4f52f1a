/* The README's start command: opens MainActivity under Robolectric and prints what its screen shows. */
package cn.drateria.sooonpractice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println(AppDriver.screen(AppDriver.start()));
    }
}
