package in.gartatix.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import in.gartatix.vidlist.ContentFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric on a folder of content and licence files, taps each entry and
 * prints what the app shows: mvn -B test -Dtest=StartApp -Dcontent=example
 * The plain test run leaves it out, as its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws IOException {
        ContentFiles.putAndroidId();
        File contentFolder = RuntimeEnvironment.getApplication().getExternalFilesDir(BuildConfig.CLIENTVIDEOFOLDER);
        File[] files = new File(System.getProperty("content", "example")).listFiles();
        for (File file : files != null ? files : new File[0])
            Files.copy(file.toPath(), new File(contentFolder, file.getName()).toPath());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = MainActivityTest.listOf(activity);
        System.out.println("MainActivity lists " + list.getAdapter().getCount() + " entries");
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            System.out.println("Tap " + list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println(started != null ? "  started " + started.getComponent().getClassName()
                    : "  Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
