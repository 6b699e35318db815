/*
 * Parses a license file into LicenseData, returning null on any failure. The whole file is read,
 * and a ten-byte marker locates the end of the data. The bytes before the marker are split into a
 * key-bearing block, a 50-byte email and 100 flag bytes. These are XOR-decoded and read as fields
 * at fixed positions.
 */
package in.gartatix.vidlist;

import android.net.Uri;
import android.util.Log;

import in.gartatix.exoGartatix.CCustomDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CLicenseFile {
    /**
     * licenseFileLength must be the exact file length; a single read returning fewer bytes makes
     * the method return null.
     */
    public static LicenseData read(String licenseFilePath, long licenseFileLength, String fileName) {
        final byte[] _xkey = {0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        int licFileLength = (int)licenseFileLength;
        byte[] byteXml = new byte[licFileLength];

        FileInputStream fis = CCustomDataSource.getFileStreamFromUri(Uri.parse(licenseFilePath));
        if (fis == null) {
            Log.d("CLicenseFile", "license fis is null?");
            return null;

        }

        try {
            // An exception from read is only logged, and parsing continues on whatever bytes were
            // filled.
            if (licFileLength != fis.read(byteXml, 0, licFileLength)) {
                Log.d("CLicenseFile", "Less bytes read from license file. Failing...");
                return null;
            }
        }
        catch (Exception e) {
            Log.d("CLicenseFile", e.getMessage());
        }
        finally {
            try {
                if (fis != null)
                    fis.close();
            }
            catch (IOException e) {
                Log.d("CLicenseFile", e.getMessage());
            }
        }
        byte[] email = new byte[50];
        byte[] flags = new byte[100];
        byte[] licKey = null;
        // Scans for the marker ending at index i; starting at 9 keeps i-9 in bounds, and the first
        // match wins.
        for (int i = 9; i < byteXml.length; ++i) {
            if ((7 == (byteXml[i])) &&
                    (89 == (byteXml[i - 1])) &&
                    (23 == (byteXml[i - 2])) &&
                    (74 == (byteXml[i - 3])) &&
                    (67 == (byteXml[i - 4])) &&
                    (83 == (byteXml[i - 5])) &&
                    (0 == (byteXml[i - 6])) &&
                    (25 == (byteXml[i - 7])) &&
                    (27 == (byteXml[i - 8])) &&
                    (43 == (byteXml[i - 9]))) {
                // Before the marker lie licKey, then the 50-byte email, then the 100 flag bytes.
                // For example, a marker starting at 230 gives licKey 0..79, email 80..129 and
                // flags 130..229.
                licKey = new byte[i - 9 - email.length - flags.length];
                System.arraycopy(byteXml, 0, licKey, 0, licKey.length);
                System.arraycopy(byteXml, licKey.length, email, 0, email.length);
                System.arraycopy(byteXml, i - 9 - flags.length, flags, 0, flags.length);
                break;
            }
        }

        if (licKey == null) {
            return null;
        }

        Log.d("CLicenseFile", "License is valid");

        // Now we have bytes here.
        // First extract XKEY
        byte [] xkey = new byte[8];
        // The first 8 bytes of licKey are the key that decodes the rest of it.
        for (int i = 0; i < 8; ++i) {
            xkey[i] = licKey[i];
        }
        byte[] content = new byte[licKey.length - 8];
        for (int i = 8; i < licKey.length; ++i) {
            content[i -8] = licKey[i];
        }

        // Cyclic XOR over the content; for example, content[9] uses xkey[1].
        for (int con=0, xky=0; con < content.length; ++con, ++xky) {
            if (xky >= xkey.length)
                xky = 0;
            content[con] = (byte) (content[con] ^ xkey[xky]);
        }

        // Handle flags here
        for (int con=0, fky=0; con < flags.length; ++con, ++fky) {
            if (fky >= _xkey.length)
                fky = 0;
            flags[con] = (byte) (flags[con] ^ _xkey[fky]);
        }

        String flagStr = new String(flags, Charset.forName("UTF-8"));
        String allData = new String(content, Charset.forName("UTF-8"));
        // The last character is a check char; IsEvergreen needs it to be '=', and it is removed
        // before the fields are sliced.
        char check = allData.charAt(allData.length() - 1);
        allData = allData.substring(0, allData.length() - 1);

        LicenseData ld;
        try {
            ld = new LicenseData();
            // Fields sit at fixed positions with one separator character between them: PlayCount
            // and PlayQuota take ten digits each, and the dates use ddMMyyyy. For example,
            // "31122030" parses to 31 December 2030.
            ld.IsEvergreen = allData.charAt(0) == '1' && check == '=' ? true : false;
            ld.IsNew = allData.charAt(1) == '1' ? true : false;
            ld.PlayCount = Integer.parseInt(allData.substring(3, 13));
            ld.PlayQuota = Integer.parseInt(allData.substring(14, 24));
            ld.PackageID = allData.substring(25, 30);
            DateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
            ld.Expiry = sdf.parse(allData.substring(31, 39));
            ld.LastPlayed = sdf.parse(allData.substring(40, 48));
            ld.PCIdentifier = allData.substring(49, 53);
            ld.XKey = allData.substring(54, 58);
            ld.ClientID = allData.substring(59);
            ld.EMail = new String(email, Charset.forName("UTF-8")).trim();
            // Unlike the other flags, fullscreen is allowed when its flag is '0'; PopupTextColor
            // is the seven characters 2..8.
            ld.AllowFullscreen = (flagStr.charAt(0) == '0') ? true : false;
            ld.ShowPopup = (flagStr.charAt(1) == '1') ? true : false;
            ld.PopupTextColor = flagStr.substring(2,9);
            ld.TryDemolishAllOpenWindows = (flagStr.charAt(9) == '1') ? true : false;
            ld.PreventVM = (flagStr.charAt(10) == '1') ? true : false;
            ld.PreventDualMonitor = (flagStr.charAt(11) == '1') ? true : false;
            ld.IsSystemTimerFast = (flagStr.charAt(12) == '1') ? true : false;
            ld.ShowDaysLeft = (flagStr.charAt(13) == '1') ? true : false;
        }
        catch (Exception e) {
            // Any field that is too short, not a number or not a valid date ends up here and
            // yields null.
            Log.d("CLicenseFile", "ld is not read: " + e.getMessage());
            return null;
        }
        finally {
            try {
                if (fis != null)
                    fis.close();
            }
            catch (IOException e) {
                Log.d("CLicenseFile", e.getMessage());
            }
        }

        return ld;
    }
}
