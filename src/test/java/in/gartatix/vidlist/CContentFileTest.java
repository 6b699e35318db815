/*
 * Exercises CContentFile parsing for each kind of file the ContentFiles helper writes: encrypted
 * video, video with pages, pages only, quiz and link. It also checks that the decrypting data
 * source gives back the original bytes, from the start and from an offset. Finally it checks that
 * GartatixAppController.getMediaSource picks the decrypting factory for local files, the default
 * factory for links and an HLS source for live links.
 */
package in.gartatix.vidlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import in.gartatix.app.GartatixAppController;
import in.gartatix.exoGartatix.CCustomDataSourceFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CContentFileTest {
    private static final String GUID = "0123456789abcdef0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static CContentFile read(File file) {
        CContentFile contentFile = new CContentFile();
        // Every file read through this helper must be accepted by ReadData.
        assertTrue(contentFile.ReadData(file.getAbsolutePath(), file.length(), file.getName()));
        return contentFile;
    }

    private static byte[] png(String body) {
        // copyOf extends the eight fixed header bytes with zeros to the full length, and arraycopy
        // then overwrites those zeros with the body. body.length() counts chars, which equals the
        // byte count only for single-byte text such as the ASCII used here.
        byte[] page = Arrays.copyOf(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 8 + body.length());
        System.arraycopy(body.getBytes(), 0, page, 8, body.length());
        return page;
    }

    @Test
    public void readsAnEncryptedVideo() throws IOException {
        byte[] mp4 = ContentFiles.smallMp4();
        CContentFile video = read(ContentFiles.writeContent(tmp.newFile("lesson one.PI2"), "PK001", GUID, 60, (byte) 0, mp4));

        // The display name is the file name without its extension, marked with ➤.
        assertEquals("➤ lesson one", video.get_videoName());
        assertEquals("PK001", video.get_package());
        assertEquals(GUID, video.get_videoGUID());
        assertEquals(60, video.get_videoDuration());
        // The reported size equals the length of the video bytes that were written.
        assertEquals(mp4.length, video.get_videoSize());
        assertFalse(video.get_openAsPDF() || video.get_openAsQuiz() || video.get_openAsYT());
    }

    @Test
    public void readsPDFPagesWithAndWithoutVideo() throws IOException {
        byte[] page0 = png("first page");
        byte[] page1 = png("second");
        CContentFile both = read(ContentFiles.writeContent(tmp.newFile("both.PI2"), "PK001", GUID, 60,
                ContentFiles.KIND_PDF, ContentFiles.smallMp4(), page0, page1));
        assertEquals("➤ both", both.get_videoName());
        // With a video present the file opens as video, yet its pages can still be reached through
        // getPDFPage.
        assertFalse(both.get_openAsPDF());
        assertEquals(2, both.getCountOfPDFPages());
        assertArrayEquals(page0, both.getPDFPage(0));
        assertArrayEquals(page1, both.getPDFPage(1));

        CContentFile pdfOnly = read(ContentFiles.writeContent(tmp.newFile("notes.PI2"), "PK001", GUID, 0,
                ContentFiles.KIND_PDF, new byte[0], page1));
        // A file with pages and no video gets the ➔ mark and opens as PDF.
        assertEquals("➔ notes", pdfOnly.get_videoName());
        assertTrue(pdfOnly.get_openAsPDF());
        assertArrayEquals(page1, pdfOnly.getPDFPage(0));
    }

    @Test
    public void readsAQuiz() throws IOException {
        String xml = "<quiz><question answer=\"4\">2 + 2?</question></quiz>";
        CContentFile quiz = read(ContentFiles.writeQuiz(tmp.newFile("test 1.PI2"), "PK001", xml));

        // Quizzes get the • mark; readQuizXML returns the XML text unchanged.
        assertEquals("• test 1", quiz.get_videoName());
        assertTrue(quiz.get_openAsQuiz());
        assertEquals(xml, quiz.readQuizXML());
    }

    @Test
    public void readsALinkFileOnlyWithItsCrc() throws IOException {
        CContentFile link = read(ContentFiles.writeLink(tmp.newFile("intro.PI2"), "PK002", "Intro talk",
                "http://127.0.0.1/intro.mp4", 90, ContentFiles.linkCrc("PK002")));
        assertTrue(link.get_openAsYT());
        assertEquals("➤ Intro talk", link.get_videoName());
        assertEquals("PK002", link.get_package());
        // For a link the GUID field holds the URL, which MainActivity.play uses as the path.
        assertEquals("http://127.0.0.1/intro.mp4", link.get_videoGUID());
        assertEquals(90, link.get_videoDuration());

        File wrongCrc = ContentFiles.writeLink(tmp.newFile("forged.PI2"), "PK002", "Intro talk",
                "http://127.0.0.1/intro.mp4", 90, ContentFiles.linkCrc("PK003"));
        assertFalse(new CContentFile().ReadData(wrongCrc.getAbsolutePath(), wrongCrc.length(), wrongCrc.getName()));
        File tiny = ContentFiles.write(tmp.newFile("tiny.PI2"), new byte[19]);
        // A 19-byte file of zeros is refused as well.
        assertFalse(new CContentFile().ReadData(tiny.getAbsolutePath(), tiny.length(), tiny.getName()));
    }

    private static byte[] readAll(DataSource dataSource, DataSpec dataSpec) throws IOException {
        dataSource.open(dataSpec);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        // The loop reads until the source reports end of input, and it writes only the count each
        // read returns, which may be less than the buffer.
        for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; )
            out.write(buffer, 0, read);
        dataSource.close();
        return out.toByteArray();
    }

    @Test
    public void dataSourceGivesBackTheOriginalVideo() throws IOException {
        byte[] mp4 = ContentFiles.smallMp4();
        CContentFile video = read(ContentFiles.writeContent(tmp.newFile("lesson.PI2"), "PK001", GUID, 60, (byte) 0, mp4));
        // The file is registered as the controller's current file before the source is created and
        // opened.
        GartatixAppController.getInstance().setCurrentVideoFile(video);
        Uri uri = Uri.parse(video.get_absolutePath());

        DataSource dataSource = new CCustomDataSourceFactory().createDataSource();
        assertArrayEquals(mp4, readAll(dataSource, new DataSpec(uri)));
        // The same source is reopened after close; a spec starting at byte 1000 with unset length
        // must yield exactly the tail of the video.
        assertArrayEquals(Arrays.copyOfRange(mp4, 1000, mp4.length),
                readAll(dataSource, new DataSpec(uri, 1000, C.LENGTH_UNSET)));
    }

    private static DataSource.Factory factoryOf(MediaSource mediaSource) throws ReflectiveOperationException {
        // ProgressiveMediaSource keeps its factory in a private field, so reflection reads it;
        // this depends on ExoPlayer's field name.
        Field field = ProgressiveMediaSource.class.getDeclaredField("dataSourceFactory");
        field.setAccessible(true);
        return (DataSource.Factory) field.get(mediaSource);
    }

    @Test
    public void controllerPicksTheSourceForEachKindOfFile() throws Exception {
        GartatixAppController hac = GartatixAppController.getInstance();
        CContentFile video = read(ContentFiles.writeContent(tmp.newFile("lesson.PI2"), "PK001", GUID, 60, (byte) 0, new byte[64]));
        hac.setCurrentVideoFile(video);
        assertTrue(factoryOf(hac.getMediaSource()) instanceof CCustomDataSourceFactory);

        CContentFile link = read(ContentFiles.writeLink(tmp.newFile("intro.PI2"), "PK002", "Intro",
                "http://127.0.0.1/intro.mp4", 90, ContentFiles.linkCrc("PK002")));
        // The path is set to the URL, as MainActivity.play does for links.
        link.set_absolutePath(link.get_videoGUID());
        hac.setCurrentVideoFile(link);
        assertTrue(factoryOf(hac.getMediaSource()) instanceof DefaultDataSourceFactory);

        link.set_OpenAsLive(true);
        hac.setCurrentVideoFile(link);
        // A live link yields an HLS source, whose class is checked directly, because factoryOf
        // reads a field of ProgressiveMediaSource only.
        assertTrue(hac.getMediaSource() instanceof HlsMediaSource);
    }
}
