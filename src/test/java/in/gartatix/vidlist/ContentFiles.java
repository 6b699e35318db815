/*
 * Builds the byte layouts that the app's readers take apart. Content files are a fixed-size slate
 * followed by a partly XORed video and optional PDF pages. Quiz files are content files with XORed
 * XML appended. Link files hold reversed Base64 XML, and licence files are XORed with a key stored
 * inline. Every writer finishes in write.
 */
package in.gartatix.vidlist;

import android.provider.Settings;

import in.gartatix.cryptography.CHasher;
import in.gartatix.play.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Writes content, link and licence files in the layouts that the app reads, for the tests.
 */
public class ContentFiles {
    /**
     * Kind codes stored at slate byte 1009. writeContent adds a page table only for KIND_PDF.
     */
    public static final byte KIND_QUIZ = 90;
    public static final byte KIND_PDF = 89;

    public static byte[] smallMp4() throws IOException {
        try (InputStream in = ContentFiles.class.getResourceAsStream("/small.mp4")) {
            // If small.mp4 is not on the test classpath, the stream is null and this call throws
            // NullPointerException.
            return in.readAllBytes();
        }
    }

    /** Robolectric's device has no ANDROID_ID; every real device has one. */
    public static void putAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a3f9c0e1d2b4f67");
    }

    private static void put(byte[] dest, int offset, String s) {
        // Writes no terminator, because the zero bytes already in dest end the field. A string
        // longer than the space left throws ArrayIndexOutOfBoundsException.
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, dest, offset, b.length);
    }

    /** slate, then the video with its header XORed, then the pages (PNGs, signature not stored) */
    public static File writeContent(File file, String package1, String guid, int duration, byte kind,
                                    byte[] video, byte[]... pages) throws IOException {
        byte[] slate = new byte[CContentFile.SLATESIZE];
        put(slate, 0, "garta");
        put(slate, 6, "YUAN");
        // Duration is six zero-padded digits, so 90 becomes 000090.
        put(slate, 10, String.format("%06d", duration));
        put(slate, 50, package1);
        put(slate, 100, file.getName().replace(' ', '_'));
        put(slate, 600, guid);
        put(slate, 700, MainActivity.HOVENCLIENTID);
        slate[1009] = kind;
        // ByteBuffer is big-endian by default, so the video length fills bytes 1012 to 1019, most
        // significant byte first.
        ByteBuffer.wrap(slate, 1012, 8).putLong(video.length);

        String key = CHasher.GetMD5Hash(package1);
        byte[] encrypted = video.clone();
        // Only the first 100 * 1024 = 102400 bytes are XORed, byte i with hash character i % 32. A
        // shorter video is XORed in full.
        for (int i = 0; i < Math.min(encrypted.length, 100 * 1024); ++i) {
            encrypted[i] ^= (byte) key.charAt(i % 32);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(slate);
        out.write(encrypted);
        if (kind == KIND_PDF) {
            // The table is a count, then one length per page, all as 8-byte longs: two pages give
            // 24 bytes. Each length includes the page's 8 signature bytes.
            ByteBuffer table = ByteBuffer.allocate(8 + 8 * pages.length).putLong(pages.length);
            for (byte[] page : pages)
                table.putLong(page.length);
            out.write(table.array());
            for (byte[] page : pages) {
                // Eight zero bytes replace each PNG's 8-byte signature, so every page keeps its
                // recorded length.
                out.write(new byte[8]);
                out.write(page, 8, page.length - 8);
            }
        }
        return write(file, out.toByteArray());
    }

    public static File writeQuiz(File file, String package1, String xml) throws IOException {
        writeContent(file, package1, "quiz-guid", 0, KIND_QUIZ, new byte[0]);
        String key = MainActivity.HOVENCLIENTID;
        // Each char becomes one byte, so characters above 0xFF lose their high bits.
        byte[] quiz = new byte[xml.length()];
        for (int i = 0; i < quiz.length; ++i)
            quiz[i] = (byte) (xml.charAt(i) ^ key.charAt(i % key.length()));
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(quiz);
        }
        return file;
    }

    public static String linkCrc(String package1) {
        return CHasher.GetMD5Hash("chiwein" + MainActivity.HOVENCLIENTID + package1 + "chiwein");
    }

    public static File writeLink(File file, String package1, String name, String location, int duration,
                                 String crc) throws IOException {
        String xml = "<link><package>" + package1 + "</package><contentName>" + name + "</contentName><crc>" + crc
                + "</crc><location>" + location + "</location><durationSeconds>" + duration + "</durationSeconds></link>";
        String b64 = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        // The Base64 text is reversed and framed by a seven-character prefix and an
        // eight-character suffix.
        return write(file, ("1234567" + new StringBuilder(b64).reverse() + "12345678").getBytes(StandardCharsets.US_ASCII));
    }

    /** licence text in the layout that CLicenseFile.read takes apart, XORed with an 8-byte key */
    public static File writeLicense(File file, String package1, String pcCode, String xKey, String expiry,
                                    boolean evergreen, int quota, String email, String flags) throws IOException {
        // Fields are separated by spaces except the last. The check character, '=' when evergreen
        // and '-' otherwise, follows the client id directly. A quota of 25 is written as
        // 0000000025.
        String text = String.format("%s0 %010d %010d %s %s %s %s %s %s%s", evergreen ? "1" : "0", 0, quota,
                package1, expiry, "01012026", pcCode, xKey, MainActivity.HOVENCLIENTID, evergreen ? "=" : "-");
        byte[] key = {111, 99, 46, 77, 13, 38, 18, 67};
        byte[] content = text.getBytes(StandardCharsets.US_ASCII);
        // Byte i is XORed with key[i % 8], so byte 9 uses key[1]. The key itself is written
        // unencrypted ahead of the text.
        for (int i = 0; i < content.length; ++i)
            content[i] ^= key[i % 8];
        // Email and flags take fixed zero-padded fields of 50 and 100 bytes and are not XORed.
        byte[] emailBytes = new byte[50];
        put(emailBytes, 0, email);
        byte[] flagBytes = new byte[100];
        put(flagBytes, 0, flags);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(key);
        out.write(content);
        out.write(emailBytes);
        out.write(flagBytes);
        // This fixed ten-byte trailer comes after the flags. CLicenseFileTest shows that read
        // returns null when its last byte is missing.
        out.write(new byte[]{43, 27, 25, 0, 83, 67, 74, 23, 89, 7});
        return write(file, out.toByteArray());
    }

    public static File write(File file, byte[] bytes) throws IOException {
        // Replaces any existing contents rather than appending, and returns the same File so calls
        // can be chained.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
