/*
 * Checks StopWatch against Robolectric's controllable SystemClock.
 */
package in.gartatix.play;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {
    @Test
    public void leavesPausedTimeOut() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        stopWatch.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        stopWatch.resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        stopWatch.stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // The 3 s before the pause plus the 2 s after resume give 5; the 5 s paused and the 4 s
        // after stop are not counted.
        assertEquals(5, stopWatch.getElapsedTimeSecs());
    }
}
