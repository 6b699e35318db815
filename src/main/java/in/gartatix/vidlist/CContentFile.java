/*
 * Reads one playable item from a file and records how the player should open it. A binary file
 * starts with a fixed 1024-byte header holding the package, name, GUID, duration, a mode byte and
 * a big-endian content length. Any other file is read as a small text file holding reversed Base64
 * XML that describes an online item. ReadData fills the fields, picks the open mode (quiz, pages,
 * video or YT) and prefixes the display name with a symbol. getPDFPage and readQuizXML later
 * reread the same file through _absolutePath, and CreatePDFCopy builds a page-view entry for it.
 */
package in.gartatix.vidlist;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import in.gartatix.cryptography.CHasher;
import in.gartatix.exoGartatix.CCustomDataSource;
import in.gartatix.play.MainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CContentFile implements Serializable {
    /**
     * Value given to _videoSize for items read from the XML form; because it is positive,
     * containsVideo returns true for them.
     */
    static public final int YTVIDLEN = 32;
    /**
     * Length of the fixed header at the start of a binary file; page and quiz data are read at
     * offsets past it.
     */
    static public final int SLATESIZE = 1024;
    private static final long serialVersionUID = -5167619411447885060L;

    private String _videoName;
    private String _videoNameUnderscored;
    private String _popupText;
    private String _tokenID;
    private int _videoSize;
    private int _videoDuration;
    private int _popUpColor;
    private int _watchTimeMultiplier;
    private int _watchTimeQuotaSeconds;
    private String _videoGUID;
    private boolean _openAsPDF;
    private boolean _openAsYT;
    private boolean _openAsQuiz;
    private boolean _openAsLive;
    private boolean _showInterstitial;

    private String _absolutePath;
    private String _package;
    private int[] _arrPDFPages;                             // PDF page sizes
    private boolean _isSystemTimerFast;
    private boolean _showExpiry;
    private long _packageExpiry;

    public int get_videoDuration() {
        return _videoDuration;
    }

    boolean containsVideo() {
        return this._videoSize > 0;
    }

    boolean containsPDF() {
        return getCountOfPDFPages() > 0;
    }

    /**
     * The first element is not a page: getPDFPage adds it as a leading offset. So an array of n+1
     * entries means n pages, and a null array gives 0.
     */
    public int getCountOfPDFPages() {
        return (_arrPDFPages != null) ? _arrPDFPages.length - 1 : 0;
    }

    public boolean get_openAsPDF() {
        return _openAsPDF;
    }

    public int get_videoSize() {
        return _videoSize;
    }

    public String get_videoName() {
        return _videoName;
    }

    public String get_package() {
        return _package;
    }

    public String get_videoGUID() {
        return _videoGUID;
    }

    public String get_absolutePath() { return _absolutePath; }

    public boolean get_openAsYT() { return _openAsYT; }
    public boolean get_openAsLive() { return _openAsLive; }
    public void set_OpenAsLive(boolean isLive) {this._openAsLive = isLive; }

    public void set_absolutePath(String s) { _absolutePath = s; }

    /**
     * Each byte becomes a char of the same value, and trim then drops the space or NUL padding of
     * fixed-width header fields, for example "abc  " becomes "abc".
     */
    private String GetStringFromArray(byte[] ba, int index, int len)
    {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; ++i) {
            sb.append((char)ba[index + i]);
        }
        return sb.toString().trim();
    }

    /**
     * Returns true when the file is accepted as either form and false otherwise. The absolute path
     * is stored first, so it is kept even when the file is rejected.
     */
    public boolean ReadData(String absolutePath, long fileSize, String fileName) {
        _absolutePath = absolutePath;
        CVidFileReader fileReader = new CVidFileReader(_absolutePath);
        byte [] byteSlate = new byte[SLATESIZE];
        fileReader.fillByteArray(byteSlate, 0, byteSlate.length);
        // The binary form needs both the five-character tag at bytes 0..4 and the client id at
        // bytes 700..709; any other file falls through to the size-limited XML path.
        boolean isEncrypted = GetStringFromArray(byteSlate, 0, 5).equals("garta") &&
                GetStringFromArray(byteSlate, 700, 10).equals(MainActivity.HOVENCLIENTID);
        if (isEncrypted) {
            this._videoDuration = 0;
            // Duration comes from six digits at bytes 10..15 only when bytes 6..9 match the
            // marker; text that is not a number makes parseInt throw out of ReadData.
            if ("YUAN".equals(GetStringFromArray(byteSlate, 6, 4))) {
                this._videoDuration = Integer.parseInt(GetStringFromArray(byteSlate, 10, 6));
            } else {
                _videoDuration = 0;
            }
            this._package = GetStringFromArray(byteSlate, 50, 5);
            this._videoNameUnderscored = GetStringFromArray(byteSlate, 100, 150);
            this._videoGUID = GetStringFromArray(byteSlate, 600, 32);
            // The display name is the caller's file name minus its last extension, for example
            // "Lesson 1.mp4" gives "Lesson 1".
            this._videoName = fileName.substring(0, fileName.lastIndexOf("."));
            byte[] packetBytes = new byte[8];
            // Header bytes 1012..1019 hold the content length as a big-endian long, and the cast
            // keeps only its low 32 bits; for example 00 00 00 00 00 10 00 00 gives 1048576.
            System.arraycopy(byteSlate, 1012, packetBytes, 0, 8);
            ByteBuffer wrapped = ByteBuffer.wrap(packetBytes); // big-endian by default
            wrapped.order(ByteOrder.BIG_ENDIAN);
            _videoSize = (int) wrapped.getLong();

            // Byte 1009 selects the mode. Quiz entries get the dot prefix and skip both page and
            // video marking; 89 means a page table follows the video bytes.
            if (90 == byteSlate[1009]) {
                _videoName = "• " + _videoName;          // bold dot for quiz
                _openAsQuiz = true;
            } else {
                if (89 == byteSlate[1009]) {
                    // When video and pages are both present, the entry stays a video and
                    // CreatePDFCopy supplies the page view.
                    _arrPDFPages = fileReader.getPDFPages(_videoSize);
                    if (_videoSize == 0) {
                        setAsPDFFile(this);                  // set only if no video
                    }
                }
                if (_videoSize > 0) {
                    setAsVideoFile(this);
                }
            }

            return true;
        }
        else if ((fileSize > 2000000) || (fileSize < 20)) {
            return false;
        }

        byte [] bxml = new byte[(int)fileSize];
        fileReader.fillByteArray(bxml, 0, bxml.length);

        String bxmlString = new String(bxml);
        // Drops 7 leading and 8 trailing characters, then reverses the rest to get the Base64
        // text; for example "1234567cba12345678" yields "abc".
        bxmlString = bxmlString.substring(7, bxmlString.length() - 8);
        StringBuilder sb = new StringBuilder(bxmlString);
        String rev = sb.reverse().toString();

        byte[] b64bytes;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which rejects the file
            // here.
            b64bytes = Base64.decode(rev, Base64.DEFAULT);
        }
        catch (Exception ignored) {
            return false;
        }

        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException ignored) {
            return false;
        }

        factory.setNamespaceAware(true);
        XmlPullParser xpp;
        try {
            xpp = factory.newPullParser();
        }
        catch (XmlPullParserException ignored) {
            return false;
        }

        try {
            xpp.setInput( new StringReader (new String(b64bytes)));
        }
        catch (XmlPullParserException ignored) {
            return false;
        }

        int eventType;

        // Local variables for the parsed tag values
        String tmpStr = "";
        // Stays 0 when the element is missing or not a number.
        int durationSeconds = 0;
        String crc = "";
        String tokID = "";

        try {
            eventType = xpp.getEventType();
        }
        catch (XmlPullParserException ignored) {
            return false;
        }

        try {
            // process tag
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                // Each element takes the most recent TEXT event before its end tag, because tmpStr
                // is never reset; an empty element therefore repeats the previous element's text.
                if (eventType == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();
                    if ("package".equals(tag))
                        this._package = tmpStr;
                    else if ("contentName".equals(tag)) {
                        this._videoName = tmpStr;
                        // replaceAll treats " " as a regex, which still matches single spaces, so
                        // "My Clip" becomes "My_Clip".
                        this._videoNameUnderscored = _videoName.replaceAll(" ", "_");
                    }
                    else if ("crc".equals(tag))
                        crc = tmpStr;
                    else if ("location".equals(tag))
                        tokID = tmpStr;
                    else if ("durationSeconds".equals(tag)) {
                        try {
                            durationSeconds = Integer.parseInt(tmpStr);
                        }
                        catch (Exception ignored) {

                        }
                    }
                }
                else if (eventType == XmlPullParser.TEXT) {
                    tmpStr = xpp.getText();
                }
            }
        } catch (XmlPullParserException | IOException ignored) {
        }

        // Accepts only when the crc element equals the MD5 of the client id and package wrapped in
        // fixed text. A parse error stops the loop but keeps the values read so far, and this
        // check still decides.
        if (!crc.equals(CHasher.GetMD5Hash("chiwein" + MainActivity.HOVENCLIENTID + _package + "chiwein"))) {
            return false;
        }

         this._arrPDFPages = null;      // for youtube content
         this._videoSize = CContentFile.YTVIDLEN;
         // The location element's text is used as the GUID, and the duration is taken from the
         // XML.
         this._videoGUID = tokID;
         this._watchTimeMultiplier = 0;
         this._watchTimeQuotaSeconds = 0;
         this._videoDuration = durationSeconds;
         // Runs before _openAsYT is set, so online items get the same arrow prefix as local
         // videos.
         setAsVideoFile(this);
         this._openAsYT = true;

        return true;
    }

    /**
     * Strips the video arrow and its following space when present, then adds the page arrow; for
     * example "➤ Notes" becomes "➔ Notes".
     */
    private static void setAsPDFFile(CContentFile contentFile) {
        if (contentFile._videoName.startsWith("➤"))
            contentFile._videoName = contentFile._videoName.substring(2);
        contentFile._videoName = "➔ " + contentFile._videoName;
        contentFile._openAsPDF = true;
    }

    private static void setAsVideoFile(CContentFile contentFile) {
        contentFile._videoName = "➤ " + contentFile._videoName;
    }

    /**
     * Copies the file, page and watch-time fields but not the duration, the quiz, YT or live
     * flags, or the popup settings, which keep their defaults. The copied name already has the
     * video arrow, which setAsPDFFile swaps.
     */
    CContentFile CreatePDFCopy() {
        CContentFile pdfVersion = new CContentFile();
        pdfVersion._arrPDFPages = this._arrPDFPages;
        pdfVersion._package = this._package;
        pdfVersion._videoGUID = this._videoGUID;
        pdfVersion._videoNameUnderscored = this._videoNameUnderscored;
        pdfVersion._videoSize = this._videoSize;
        pdfVersion._absolutePath = this._absolutePath;
        pdfVersion._videoName = this._videoName;
        pdfVersion._watchTimeMultiplier = this._watchTimeMultiplier;
        pdfVersion._watchTimeQuotaSeconds = this._watchTimeQuotaSeconds;
        pdfVersion._tokenID = this._tokenID;
        setAsPDFFile(pdfVersion);
        return pdfVersion;
    }

    public byte[] getPDFPage(int pdfPageIndex) {
        // Pages start after the header, the video bytes, 8 bytes and an 8-byte entry per page. For
        // example, with videoSize 1000, pages {4, 500, 700} and index 1: the base is
        // 1000+1024+8+16=2048, adding 4+500 gives 2552, and 700 bytes are read there.
        long pdfPageOffset = _videoSize + SLATESIZE + 8 + 8*getCountOfPDFPages();
        for (int i = 0; i <= pdfPageIndex; ++i) {
            pdfPageOffset += _arrPDFPages[i];       // skip previous pages
        }
        // The page's length is element index+1, so valid indexes are 0..getCountOfPDFPages()-1;
        // each page must be at least 8 bytes for the writes below.
        byte [] pdfData = new byte[(_arrPDFPages[pdfPageIndex+1])];
        CVidFileReader fileReader = new CVidFileReader(_absolutePath);
        fileReader.fillByteArray(pdfData, pdfPageOffset, pdfData.length);
        // restore the PNG signature bytes
        pdfData[0] = (byte) 0x89;
        pdfData[1] = 0x50;
        pdfData[2] = 0x4E;
        pdfData[3] = 0x47;
        pdfData[4] = 0x0D;
        pdfData[5] = 0x0A;
        pdfData[6] = 0x1A;
        pdfData[7] = 0x0A;
        return pdfData;
    }

    public int get_popUpColor() {
        return _popUpColor;
    }

    public void set_popUpColor(int value) {
        this._popUpColor = value;
    }

    public void set_popupText(String value) {
        this._popupText = value;
    }
    public String get_popupText() {
        return _popupText;
    }

    public boolean is_isSystemTimerFast() { return _isSystemTimerFast; }
    public void set_isSystemTimerFast(boolean value) { this._isSystemTimerFast = value; }

    public boolean is_showInterstitial() { return _showInterstitial; }
    public void set_showInterstitial(boolean value) { this._showInterstitial = value; }

    public String get_tokenID() { return _tokenID; }
    public void set_tokenID(String value) { this._tokenID = value; }

    public boolean is_showExpiry() { return this._showExpiry; }
    public void set_showExpiry(boolean value) { this._showExpiry = value; }


    public long get_packageExpiry() { return this._packageExpiry; }
    public void set_packageExpiry(long value) { this._packageExpiry = value; }

    public int get_watchTimeMultiplier() { return _watchTimeMultiplier; }
    public void set_watchTimeMultiplier(int watchTime) { this._watchTimeMultiplier = watchTime; }

    public int get_watchTimeQuotaSeconds() { return _watchTimeQuotaSeconds; }
    public void set_watchTimeQuotaSeconds(int quotaTime) { this._watchTimeQuotaSeconds = quotaTime; }

    public boolean get_openAsQuiz() { return _openAsQuiz; }

    /**
     * Returns the decoded quiz text, or null when the file cannot be opened, skipped or read
     * fully.
     */
    public String readQuizXML() {
        FileInputStream input = null;
        try {
            input = CCustomDataSource.getFileStreamFromUri(Uri.parse(_absolutePath));
        } catch (Exception ignored) {
            return null;
        }
        try {
            input.skip(SLATESIZE);
        } catch (IOException e) {
            return null;
        }
        BufferedInputStream reader = new BufferedInputStream(input);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        // Set only when read signals end of data; an IOException leaves it false, and the partial
        // data is then discarded.
        boolean readToEnd = false;
        String ret = null;
        try {
            while (true) {
                int read = reader.read(buffer, 0, buffer.length);
                if (read > 0) {
                    result.write(buffer, 0, read);
                }
                else {
                    readToEnd = true;
                    break;
                }
            }
        } catch (IOException ignored) { }


        if (readToEnd) {
            try {
                // The text is decoded as UTF-8 before the XOR below, so the key is applied to
                // chars, not bytes.
                ret = result.toString("UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                readToEnd = false;
            }
        }

        try {
            result.close();
        } catch (IOException ignored) {
        }
        try {
            reader.close();
        } catch (IOException ignored) {
        }

        if (readToEnd) {
            String key = MainActivity.HOVENCLIENTID;
            int len = key.length();
            StringBuilder sb = new StringBuilder();

            Log.d("MyTAG", "ret.charAt(0) = " + (int)ret.charAt(0));
            Log.d("MyTAG", "key.charAt((0 % len) = " + (int)key.charAt((0 % len)));

            for (int i = 0; i < ret.length(); i++) {
                // Key chars repeat cyclically; with a 10-char key, char 12 is XORed with key char
                // 2.
                sb.append((char) (ret.charAt(i) ^ key.charAt(i % len)));
            }
            return sb.toString();
        }
        else {
            return null;
        }
    }
}
