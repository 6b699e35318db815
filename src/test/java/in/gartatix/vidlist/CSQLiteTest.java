/*
 * Checks, with Robolectric's application context, that CSQLite counts a view on each getWatchData
 * call, adds saved play seconds, and keeps the last play position for each guid.
 */
package in.gartatix.vidlist;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSQLiteTest {
    @Test
    public void countsViewsAndAddsWatchedSecondsUp() {
        CSQLite sqlite = new CSQLite(RuntimeEnvironment.getApplication());
        assertEquals(1, sqlite.getWatchData("guid-a", "PK001", "A", 600).get_views());
        sqlite.getWatchData("guid-b", "PK001", "B", 600);
        sqlite.savePlaySeconds(30, "guid-a", "PK001");
        sqlite.savePlaySeconds(45, "guid-a", "PK001");
        sqlite.savePlayPos(85000, "guid-a");

        CWatchData a = sqlite.getWatchData("guid-a", "PK001", "A", 600);
        // The second getWatchData call for guid-a raises views from 1 to 2.
        assertEquals(2, a.get_views());
        // 30 plus 45 gives 75. guid-b was given no seconds, so it stays at 0.
        assertEquals(75, a.get_watchTime());
        assertEquals(85000, a.get_lastPlayPos());
        assertEquals(0, sqlite.getWatchData("guid-b", "PK001", "B", 600).get_watchTime());
        sqlite.close();
    }
}
