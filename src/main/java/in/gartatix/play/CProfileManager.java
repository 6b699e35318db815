/*
 * Wraps one SharedPreferences file that stores login, package state and playback settings. Keys
 * for login ID, link lock, last run, install seed, package activation and play counts are prefixed
 * with the customer prefix from MainActivity. The package-scoped keys also append an underscore
 * and the package name, so each customer and package keeps separate values. The encoded-document
 * slots, the forbidden value, the playback speed and the saved URI set use fixed keys that all
 * customers share. Writes go through apply, so they are queued asynchronously but later reads in
 * the same process already see them.
 */
package in.gartatix.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class CProfileManager {
    private static final String PREFNAME = "andvid";
    private final String LOGINID = "kp";
    private final String INSTALLDATETIME = "idt";
    private final String LASTRUNON = "lro";
    private final String PACKAGEACTIVE = "pkgact";
    private final String PACKAGEPLAYS = "pkp";
    private final String LINKLOCK = "lok";
    private final String BASE64 = "smpp";
    private final String BASE64A = "smppa";
    private final String BASE64B = "smppb";
    private final String BASE64C = "smppc";
    private final String BASE64D = "smppd";
    private final String FORBIDDEN = "fbn";
    private final String SET_KEY = "key";
    private final String PLAYSPEED = "speed";
    private SharedPreferences m_sp;
    private Context m_ctxt;

    CProfileManager(Context ctxt) {
        m_ctxt = ctxt;
        // Mode 0 is MODE_PRIVATE.
        m_sp = m_ctxt.getSharedPreferences(PREFNAME, 0);
    }

    String getBase64() {
        return m_sp.getString(BASE64, "");
    }

    void setBase64(String document) {
        m_sp.edit().putString(BASE64, document).apply();
    }

    String getBase64A() {
        return m_sp.getString(BASE64A, "");
    }

    void setBase64A(String document) {
        m_sp.edit().putString(BASE64A, document).apply();
    }

    String getBase64B() {
        return m_sp.getString(BASE64B, "");
    }

    void setBase64B(String document) {
        m_sp.edit().putString(BASE64B, document).apply();
    }

    String getBase64C() {
        return m_sp.getString(BASE64C, "");
    }

    void setBase64C(String document) {
        m_sp.edit().putString(BASE64C, document).apply();
    }

    String getBase64D() {
        return m_sp.getString(BASE64D, "");
    }

    void setBase64D(String document) {
        m_sp.edit().putString(BASE64D, document).apply();
    }

    String getLinkLock() {
        String link = m_sp.getString(MainActivity.getCustomerPrefix() + LINKLOCK, "");
        return link;
    }

    void setLinkLock(String link) {
        m_sp.edit().putString(MainActivity.getCustomerPrefix() + LINKLOCK, link).apply();
    }

    String getLoginID() {
        String loginID = m_sp.getString(MainActivity.getCustomerPrefix() + LOGINID, "");
        return loginID;
    }

    void setLoginID(String loginID) {
        m_sp.edit().putString(MainActivity.getCustomerPrefix() + LOGINID, loginID).apply();
    }

    void setForbidden(String forbidden) {
        m_sp.edit().putString(FORBIDDEN, forbidden).apply();
    }

    String getForbidden() {
        String mcode = m_sp.getString(FORBIDDEN, "");
        return mcode;
    }

    int getPlaybackSpeed() {
        // Returns 6 when no speed has been saved.
        return m_sp.getInt(PLAYSPEED, 6);
    }

    void setPlaybackSpeed(int speed) {
        m_sp.edit().putInt(PLAYSPEED, speed).apply();
    }

    long getLastRun() {
        long lastRunOn = m_sp.getLong(MainActivity.getCustomerPrefix() + LASTRUNON, 0);
        return lastRunOn;
    }

    void setLastRun(long now) {
        m_sp.edit().putLong(MainActivity.getCustomerPrefix() + LASTRUNON, now).apply();
    }

    ///////////////////code generation //////////////////////////

    /**
     * 4 digit rcode generation
     */
    String get4DigitPCCode() {

        // Each of the first four ID characters becomes its char code modulo 9, a digit from 0 to
        // 8; an ID starting a1f3 gives 97, 49, 102, 51 and so the code 7436.
        String android_id = Settings.Secure.getString(m_ctxt.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // IDs shorter than three characters get a fixed code, and IDs of exactly three are padded
        // with x so that charAt(3) exists.
        if (android_id.length() < 3)
            return ("7531");
        if (android_id.length() < 4)
            android_id += "x";
        String codeStr = String.format(Locale.ENGLISH, "%d%d%d%d", android_id.charAt(0) % 9, android_id.charAt(1) % 9, android_id.charAt(2) % 9, android_id.charAt(3) % 9);
        return codeStr;
    }

    /**
     * 4 digit xkey generation
     */
    String get4DigitXKey(String package1) {
        long ret = m_sp.getLong(MainActivity.getCustomerPrefix() + INSTALLDATETIME + "_" + package1, 0);
        // The first call for a package seeds the value from the current time and stores it, so the
        // key stays the same until clear4DigitXKey resets it to 0.
        if (0 == ret) {   //is first initial run ?
            {
                ret = System.currentTimeMillis() + 99999;
                m_sp.edit().putLong(MainActivity.getCustomerPrefix() + INSTALLDATETIME + "_" + package1, ret).apply();
            }
        }
        // The modulo and offset give a value from 1000 to 10999, which is cut to four characters:
        // a seed ending 3456 gives 4456, and one ending 9500 gives 10500 and then 1050.
        ret %= 10000;
        ret += 1000;

        String codeStr = String.valueOf(ret);
        if (codeStr.length() > 4)
            codeStr = codeStr.substring(0, 4);

        return codeStr;
    }

    void clear4DigitXKey(String package1) {
        // Storing 0 makes the next get4DigitXKey call reseed from the current time.
        m_sp.edit().putLong(MainActivity.getCustomerPrefix() + INSTALLDATETIME + "_" + package1, 0).apply();
    }

    boolean getPackageActive(String package1) {
        boolean ret = m_sp.getBoolean(MainActivity.getCustomerPrefix() + PACKAGEACTIVE + "_" + package1, false);
        return ret;
    }

    void setPackageActive(String package1, boolean val) {
        m_sp.edit().putBoolean(MainActivity.getCustomerPrefix() + PACKAGEACTIVE + "_" + package1, val).apply();
    }

    int getPackagePlays(String package1) {
        int ret = m_sp.getInt(MainActivity.getCustomerPrefix() + PACKAGEPLAYS + "_" + package1, 0);
        return ret;
    }

    void resetPackagePlays(String package1) {
        m_sp.edit().putInt(MainActivity.getCustomerPrefix() + PACKAGEPLAYS + "_" + package1, 0).apply();
    }

    void incrementPackagePlays(String package1) {
        // Starts from 0 for a package that was never counted.
        int val = getPackagePlays(package1) + 1;
        m_sp.edit().putInt(MainActivity.getCustomerPrefix() + PACKAGEPLAYS + "_" + package1, val).apply();
    }

    //method for  fetching set of uri
    Set<Uri> getAllUri() {
        // A null result means no set has been saved, and that yields an empty result set.
        Set<String> stringSet = m_sp.getStringSet(SET_KEY, null);

        Set<Uri> result = new HashSet<>();
        if (stringSet != null) {
            Log.d("_Main", "excep = " + stringSet.size());

            // Entries that fail to parse are skipped rather than aborting the whole load.
            for (String uri : stringSet) {

                Uri uriElement = null;
                try {
                    uriElement = Uri.parse(uri);
                } catch (Exception e) {
                }

                if (uriElement != null)
                    result.add(uriElement);

            }
        }

        return result;
    }

    //data save operation for givenUri
    void saveUri(Uri uri) {
        Set<String> previousData = m_sp.getStringSet(SET_KEY, new HashSet<String>());
        Set<String> updatedData;
        if (previousData == null)
            return;
        // Copies the stored set into a new one because the set returned by getStringSet must not
        // be modified, and a fresh instance makes the change persist.
        updatedData = new HashSet<>(previousData);

        // A null URI writes nothing, and a URI that is already saved leaves the set unchanged.
        if (uri != null) {

            updatedData.add(uri.toString());

            m_sp.edit().putStringSet(SET_KEY, updatedData).apply();
        }
    }
}
