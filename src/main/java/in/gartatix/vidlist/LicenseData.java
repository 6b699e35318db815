/*
 * Plain field holder with no logic. MainActivity.findLicense matches PackageID, ClientID,
 * PCIdentifier and XKey and checks IsEvergreen, Expiry and PlayQuota, and play copies the display
 * fields onto the content file.
 */
package in.gartatix.vidlist;

import java.util.Date;

/**
 * What a licence file holds, as CLicenseFile.read sets it.
 */
public class LicenseData {
    public boolean IsEvergreen;
    public boolean IsNew;
    public int PlayCount;
    public int PlayQuota;
    public String PackageID;
    public Date Expiry;
    public Date LastPlayed;
    public String PCIdentifier;
    public String XKey;
    public String ClientID;
    public String EMail;
    public boolean AllowFullscreen;
    public boolean ShowPopup;
    public String PopupTextColor;
    public boolean TryDemolishAllOpenWindows;
    public boolean PreventVM;
    public boolean PreventDualMonitor;
    public boolean IsSystemTimerFast;
    public boolean ShowDaysLeft;
}
