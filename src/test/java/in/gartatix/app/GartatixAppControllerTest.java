/*
 * Checks that the application Robolectric creates is a GartatixAppController and that its timer
 * delivers ticks to a listener registered after start-up.
 */
package in.gartatix.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GartatixAppControllerTest {
    @Test
    public void startsTheTimerThatCallsTickListeners() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GartatixAppController);

        CountDownLatch ticked = new CountDownLatch(1);
        ((GartatixAppController) app).getTimer().setTickListener(ticked::countDown, "test");
        // Fifteen seconds cover one 10-second timer period plus slack, so the test fails if the
        // first delivered tick takes longer than that.
        assertTrue(ticked.await(15, TimeUnit.SECONDS));
    }
}
