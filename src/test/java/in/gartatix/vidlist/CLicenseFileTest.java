/*
 * Checks that CLicenseFile.read recovers each field from a licence file built by
 * ContentFiles.writeLicense, and that it returns null once the file is cut short. Each case writes
 * a fresh file into a JUnit temporary folder, then passes read the file's absolute path, byte
 * length and name.
 */
package in.gartatix.vidlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CLicenseFileTest {
    /**
     * Gives each test its own folder that JUnit deletes afterwards, so file names such as a.lic
     * can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEveryField() throws Exception {
        File file = ContentFiles.writeLicense(tmp.newFile("a.lic"), "PK001", "1234", "5678", "31122030", true, 25,
                "learner@example.com", "01#FF880001011");
        LicenseData ld = CLicenseFile.read(file.getAbsolutePath(), file.length(), file.getName());

        assertTrue(ld.IsEvergreen);
        assertEquals(25, ld.PlayQuota);
        assertEquals("PK001", ld.PackageID);
        // Expiry is compared as a Date parsed with the same day-month-year pattern the file uses,
        // so read must yield midnight in the default time zone.
        assertEquals(new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH).parse("31122030"), ld.Expiry);
        assertEquals("1234", ld.PCIdentifier);
        assertEquals("5678", ld.XKey);
        assertEquals("CLIENT0001", ld.ClientID);
        assertEquals("learner@example.com", ld.EMail);
        assertTrue(ld.AllowFullscreen && ld.ShowPopup);
        assertEquals("#FF8800", ld.PopupTextColor);
        // The five flags share one array comparison, so a failure reports which position differs.
        assertArrayEquals(new boolean[]{false, true, false, true, true}, new boolean[]{ld.TryDemolishAllOpenWindows,
                ld.PreventVM, ld.PreventDualMonitor, ld.IsSystemTimerFast, ld.ShowDaysLeft});

        // evergreen counts only with its check character
        file = ContentFiles.writeLicense(tmp.newFile("b.lic"), "PK001", "1234", "5678", "31122030", false, 25, "", "00#000000");
        // Here writeLicense writes both the leading digit and the trailing check character in
        // their non-evergreen form.
        assertFalse(CLicenseFile.read(file.getAbsolutePath(), file.length(), file.getName()).IsEvergreen);
    }

    @Test
    public void fileWithoutTheMarkerGivesNull() throws Exception {
        File file = ContentFiles.writeLicense(tmp.newFile("a.lic"), "PK001", "1234", "5678", "31122030", true, 25, "", "00#000000");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Dropping the last byte cuts into the fixed ten-byte trailer that writeLicense appends.
        // file.length() is read again afterwards, so read gets the shortened size.
        ContentFiles.write(file, Arrays.copyOf(bytes, bytes.length - 1));
        assertNull(CLicenseFile.read(file.getAbsolutePath(), file.length(), file.getName()));
    }
}
