/*
 * Drives MainActivity under Robolectric, with files written into the app's content folder by the
 * ContentFiles helper. It checks which kinds of file appear in the list and the hint toast for an
 * empty folder. It also checks that a tap without a usable licence shows the package and the
 * device codes instead of starting another activity.
 */
package in.gartatix.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import in.gartatix.vidlist.ContentFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GUID = "0123456789abcdef0123456789abcdef";
    private File folder;

    @Before
    public void setUp() {
        ContentFiles.putAndroidId();
        folder = RuntimeEnvironment.getApplication().getExternalFilesDir(BuildConfig.CLIENTVIDEOFOLDER);
    }

    static ListView listOf(MainActivity activity) {
        // The activity's only content view is the ListView set in onCreate, so it is the first
        // child of the content frame.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsVideosAndLinksButNotPDFsQuizzesOrBrokenFiles() throws IOException {
        // Five files are written: a video, a link, a PDF-only file, a quiz and an unparsable one;
        // only the first two should be listed.
        ContentFiles.writeContent(new File(folder, "lesson.PI2"), "PK001", GUID, 60, (byte) 0, ContentFiles.smallMp4());
        ContentFiles.writeLink(new File(folder, "intro.PI2"), "PK002", "Intro", "http://127.0.0.1/intro.mp4", 90,
                ContentFiles.linkCrc("PK002"));
        ContentFiles.writeContent(new File(folder, "notes.PI2"), "PK001", GUID, 0, ContentFiles.KIND_PDF, new byte[0],
                new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1});
        ContentFiles.writeQuiz(new File(folder, "test.PI2"), "PK001", "<quiz/>");
        ContentFiles.write(new File(folder, "broken.PI2"), "this is not a content file at all".getBytes());

        ListView list = listOf(Robolectric.setupActivity(MainActivity.class));
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i)
            names.add(list.getAdapter().getItem(i));
        // Sorting removes any dependence on the order in which listFiles returns the files.
        names.sort(null);
        assertEquals(List.of("➤ Intro", "➤ lesson"), names);
    }

    @Test
    public void saysWhereToCopyTheFilesWhenNothingIsListed() {
        Robolectric.setupActivity(MainActivity.class);
        // With an empty folder the toast names the folder where files must be copied.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(folder.getAbsolutePath()));
    }

    private static void assertRefused(MainActivity activity, String pcCode, String xKey) {
        // Position 0 is the single listed entry in the tests that call this.
        listOf(activity).performItemClick(null, 0, 0);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("PK001") && toast.contains(pcCode) && toast.contains(xKey));
        // No started activity means play returned before startActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusesToPlayWithoutALicenceForThisDevice() throws IOException {
        // The video bytes do not matter here, because the tap stops at the licence check.
        ContentFiles.writeContent(new File(folder, "lesson.PI2"), "PK001", GUID, 60, (byte) 0, new byte[64]);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CProfileManager profile = new CProfileManager(activity);
        String pcCode = profile.get4DigitPCCode();
        String xKey = profile.get4DigitXKey("PK001");
        // The first refusal comes with no licence files present at all.
        assertRefused(activity, pcCode, xKey);

        // one licence for another device, one for this device that has expired
        String otherPcCode = pcCode.equals("1111") ? "2222" : "1111";
        ContentFiles.writeLicense(new File(folder, "other.lic"), "PK001", otherPcCode, xKey, "01012099", false, 10, "", "01#FF0000");
        ContentFiles.writeLicense(new File(folder, "old.lic"), "PK001", pcCode, xKey, "01012020", false, 10, "", "01#FF0000");
        // A new activity is needed, because licences are read only in onCreate; neither licence
        // may pass findLicense.
        assertRefused(Robolectric.setupActivity(MainActivity.class), pcCode, xKey);
    }
}
