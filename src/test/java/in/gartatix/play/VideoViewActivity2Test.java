/*
 * Plays a content file end to end in VideoViewActivity2 under Robolectric. It sets up the
 * controller the way MainActivity.play leaves it after a licence passes. It checks that playback
 * reaches READY and that the viewing summary toast and the popup appear. It also checks that
 * stopping the activity writes the watched seconds into the watch store.
 */
package in.gartatix.play;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;

import com.google.android.exoplayer2.Player;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.ContentFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivity2Test {
    private static final String GUID = "0123456789abcdef0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** runs the main looper, moving the clock on by step each round, until done or 20 s have passed */
    private static void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
        // The deadline runs on wall-clock time, not the shadow clock, because ExoPlayer loads on
        // its own threads; the short sleep lets them make progress between looper rounds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playsTheEncryptedVideoWithThePopupAndStoresTheWatchedSeconds() throws Exception {
        // where MainActivity hands over, behind the licence check
        GartatixAppController hac = GartatixAppController.getInstance();
        CSQLite sqlite = new CSQLite(hac);
        // The activity finds the watch store through the controller, so the store is set there
        // first.
        hac.setSqlite(sqlite);
        File file = ContentFiles.writeContent(tmp.newFile("lesson.PI2"), "PK001", GUID, 60, (byte) 0, ContentFiles.smallMp4());
        CContentFile video = new CContentFile();
        assertTrue(video.ReadData(file.getAbsolutePath(), file.length(), file.getName()));
        video.set_popupText("text");
        video.set_tokenID("token");
        video.set_popUpColor(Color.RED);
        hac.setCurrentVideoFile(video);

        ActivityController<VideoViewActivity2> controller = Robolectric.buildActivity(VideoViewActivity2.class).setup();
        VideoViewActivity2 activity = controller.get();
        // Each 20 ms step moves the shadow clock too, so this wait adds a little counted play
        // time.
        waitFor(() -> activity.mPlayer.getPlaybackState() == Player.STATE_READY, Duration.ofMillis(20));
        // Views is 1 because getWatchData counted this opening, and a new row has 0 watched
        // seconds.
        assertTrue(ShadowToast.showedToast(String.format("➤ lesson%n%nViewed 1 times, 0 minutes watched.")));

        // the first popup hides after 6 s; the next timer tick shows it again
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, activity.mToast.getVisibility());
        // Duration.ZERO only drains the looper. The popup comes back on the timer thread's real
        // 10-second tick, which the 20-second deadline covers.
        waitFor(() -> activity.mToast.getVisibility() == View.VISIBLE, Duration.ZERO);
        // The popup shows the text with the token ID in parentheses.
        assertEquals("text(token)", activity.mToast.getText().toString());

        controller.pause().stop();
        // About 7 s of shadow clock ran while playing, and the seconds are truncated to 7; reading
        // the row back counts one more view, which this check ignores.
        assertEquals(7, sqlite.getWatchData(GUID, "PK001", video.get_videoName(), 60).get_watchTime());
    }
}
