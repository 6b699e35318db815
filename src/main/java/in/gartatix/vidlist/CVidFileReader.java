package in.gartatix.vidlist;

import android.net.Uri;
import android.util.Log;

import in.gartatix.exoGartatix.CCustomDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Random access to a content file given as a plain path or a content URI.
 */
class CVidFileReader {
    private final String _absolutePath;

    CVidFileReader(String absolutePath) {
        _absolutePath = absolutePath;
    }

    /**
     * fills dest from fileOffset; where the file ends sooner, only what there is
     */
    void fillByteArray(byte[] dest, long fileOffset, int length) {
        FileInputStream fis = CCustomDataSource.getFileStreamFromUri(Uri.parse(_absolutePath));
        if (fis == null) {
            Log.d("CVidFileReader", "fis is null for " + _absolutePath);
            return;
        }
        try {
            fis.getChannel().position(fileOffset);
            int done = 0;
            while (done < length) {
                int read = fis.read(dest, done, length - done);
                if (read < 0)
                    break;
                done += read;
            }
        }
        catch (IOException e) {
            Log.d("CVidFileReader", e.getMessage());
        }
        finally {
            try {
                fis.close();
            }
            catch (IOException e) {
                Log.d("CVidFileReader", e.getMessage());
            }
        }
    }

    /**
     * page table after the video: {0, size of page 0, size of page 1, ...}
     */
    int[] getPDFPages(int videoSize) {
        long tableOffset = CContentFile.SLATESIZE + (long) videoSize;
        byte[] count = new byte[8];
        fillByteArray(count, tableOffset, count.length);
        int pageCount = (int) ByteBuffer.wrap(count).getLong();

        byte[] sizes = new byte[8 * pageCount];
        fillByteArray(sizes, tableOffset + 8, sizes.length);
        ByteBuffer wrapped = ByteBuffer.wrap(sizes); // big-endian by default
        int[] pages = new int[pageCount + 1];
        for (int i = 1; i <= pageCount; ++i) {
            pages[i] = (int) wrapped.getLong();
        }
        return pages;
    }
}
