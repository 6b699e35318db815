/*
 * Scans the client content folder at start-up, parses content files with CContentFile and licence
 * files with CLicenseFile, and lists the names of the playable entries. Tapping an entry runs
 * play. play takes the device codes from CProfileManager and looks up a matching licence with
 * findLicense. It then counts the play, copies the licence's display settings onto the content
 * file and hands the file to the shared GartatixAppController before it starts VideoViewActivity2.
 * Items go into mContentFiles and into the adapter's names together, so a list position indexes
 * straight into mContentFiles.
 */
package in.gartatix.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CLicenseFile;
import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.LicenseData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The start: lists the content that plays from the content folder, checks the licence of a
 * tapped entry and opens the player.
 */
public class MainActivity extends Activity {
    public static final String HOVENCLIENTID = BuildConfig.HOVENCLIENTID;

    final ArrayList<CContentFile> mContentFiles = new ArrayList<>();
    final ArrayList<LicenseData> mLicenses = new ArrayList<>();

    static String getCustomerPrefix() {
        return HOVENCLIENTID + "_";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The watch store goes onto the shared controller before anything is listed or played.
        GartatixAppController.getInstance().setSqlite(new CSQLite(this));

        File folder = getExternalFilesDir(BuildConfig.CLIENTVIDEOFOLDER);
        File[] files = folder.listFiles();
        ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when the folder cannot be listed; the loop then runs over an empty
        // array and the hint toast below is shown.
        for (File file : files != null ? files : new File[0]) {
            String name = file.getName();
            // The suffix match is case-sensitive, so a file whose extension differs only in case
            // is ignored.
            if (name.endsWith("." + BuildConfig.VIDEXTENSION)) {
                CContentFile contentFile = new CContentFile();
                // there is no PDF or quiz screen, so only what plays is listed
                if (contentFile.ReadData(file.getAbsolutePath(), file.length(), name)
                        && !contentFile.get_openAsPDF() && !contentFile.get_openAsQuiz()) {
                    mContentFiles.add(contentFile);
                    names.add(contentFile.get_videoName());
                }
            }
            else if (name.endsWith(".lic")) {
                LicenseData ld = CLicenseFile.read(file.getAbsolutePath(), file.length(), name);
                // A null result is skipped, so such a file grants nothing.
                if (ld != null)
                    mLicenses.add(ld);
            }
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> play(mContentFiles.get(position)));
        setContentView(listView);

        if (names.isEmpty()) {
            Toast.makeText(this, "Copy content and licence files into " + folder.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * a licence read for the package that this device and client may play now, else null
     */
    LicenseData findLicense(String package1, String pcCode, String xKey, CProfileManager profile) {
        for (LicenseData ld : mLicenses) {
            // Package, client, device code and XKey must all match exactly. An evergreen licence
            // then passes outright. Any other licence needs an expiry still ahead and fewer
            // recorded plays than PlayQuota: a quota of 10 allows plays while the count is 0 to 9.
            // The first match in file order wins.
            if (package1.equals(ld.PackageID) && HOVENCLIENTID.equals(ld.ClientID)
                    && pcCode.equals(ld.PCIdentifier) && xKey.equals(ld.XKey)
                    && (ld.IsEvergreen || (ld.Expiry.after(new Date()) && profile.getPackagePlays(package1) < ld.PlayQuota))) {
                return ld;
            }
        }
        return null;
    }

    void play(CContentFile contentFile) {
        String package1 = contentFile.get_package();
        CProfileManager profile = new CProfileManager(this);
        String pcCode = profile.get4DigitPCCode();
        String xKey = profile.get4DigitXKey(package1);
        LicenseData ld = findLicense(package1, pcCode, xKey, profile);
        if (ld == null) {
            Toast.makeText(this, String.format(Locale.ENGLISH, "No valid licence for package %s.%nPC code %s, XKey %s",
                    package1, pcCode, xKey), Toast.LENGTH_LONG).show();
            return;
        }
        // The play is counted only once a licence has been found, so a refused tap uses none of
        // the quota.
        profile.incrementPackagePlays(package1);

        // Without ShowPopup the popup text is set empty.
        contentFile.set_popupText(ld.ShowPopup ? ld.EMail : "");
        contentFile.set_tokenID(ld.PCIdentifier);
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
        contentFile.set_popUpColor(Color.parseColor(ld.PopupTextColor));
        contentFile.set_isSystemTimerFast(ld.IsSystemTimerFast);
        contentFile.set_showExpiry(ld.ShowDaysLeft);
        // toDays truncates toward zero: an expiry 36 hours ahead gives 1, and an evergreen licence
        // whose date has passed gives a negative count.
        contentFile.set_packageExpiry(TimeUnit.MILLISECONDS.toDays(ld.Expiry.getTime() - System.currentTimeMillis()));
        if (contentFile.get_openAsYT()) {
            // a link plays its location, live when that is an HLS playlist
            String location = contentFile.get_videoGUID();
            contentFile.set_absolutePath(location);
            // The check ignores case and looks anywhere in the location, so a link ending in
            // ".M3U8" or carrying query text after it still opens as live.
            contentFile.set_OpenAsLive(location.toLowerCase(Locale.ENGLISH).contains(".m3u8"));
        }
        GartatixAppController.getInstance().setCurrentVideoFile(contentFile);
        startActivity(new Intent(this, VideoViewActivity2.class));
    }
}
