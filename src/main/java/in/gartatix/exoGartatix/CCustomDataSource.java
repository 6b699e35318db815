/*
 * ExoPlayer data source that plays a local file whose leading bytes are XOR-masked. It skips a
 * fixed slate at the start of the file and unmasks the next 102400 bytes once in memory. Reads
 * then come from the file, with those unmasked bytes laid over the raw ones. The key is the MD5
 * hash of the package of the video currently set on the app controller, so that file must be set
 * before open runs. The header is built on the first open after construction or close, and later
 * opens only reposition both streams.
 */
package in.gartatix.exoGartatix;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import in.gartatix.app.GartatixAppController;
import in.gartatix.cryptography.CHasher;
import in.gartatix.vidlist.CContentFile;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CCustomDataSource extends BaseDataSource {
    @Nullable
    private FileInputStream mFile = null;

    @Nullable
    private Uri uri;

    private boolean opened;

    private long bytesRemaining;

    private ByteArrayInputStream mDecryptedHeader;

    CCustomDataSource() {
        super(false);

    }

    /** @deprecated Use {@link #CCustomDataSource()} and {@link #addTransferListener(TransferListener)}. */
    @Deprecated
    public CCustomDataSource(@Nullable TransferListener listener) {
        this();
        if (listener != null) {
            addTransferListener(listener);
        }
    }

    /**
     * Uses the content resolver when it reports a MIME type for the URI, and otherwise treats the
     * URI path as a file path. Any failure, including a stream that is not a FileInputStream,
     * yields null, which open turns into FileNotFoundException.
     */
    public static FileInputStream getFileStreamFromUri(@NonNull Uri uri) {
        ContentResolver contentResolver = GartatixAppController.getInstance().getContentResolver();
        //outside content access
        if (contentResolver.getType(uri) != null) {
            try {
                return (FileInputStream) contentResolver.openInputStream(uri);
            } catch (Exception ex) {
                return null;
            }
        } else {
            //file path
            try {
                return new FileInputStream(uri.getPath());
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (mFile == null) {
            uri = dataSpec.uri;
            if (uri == null)
                return 0;
            // Holds 100 blocks of 1024 bytes, matching the loops below.
            byte[] headerData = new byte[102400];
            mFile = getFileStreamFromUri(uri);
            if (mFile == null)
                throw new FileNotFoundException(uri.toString());
            try {
                mFile.skip(CContentFile.SLATESIZE);
                mFile.read(headerData, 0, headerData.length);
            } catch (IOException e) {
                throw new CCustomDataSourceException(e);
            }

            //XOR each 1024-byte block of the header with the MD5 hash of the package
            String key = CHasher.GetMD5Hash(GartatixAppController.getInstance().getCurrentVideoFile().get_package());
            byte[] keyBytes = new byte[32];
            for (int i = 0; i < 32; i++)
                keyBytes[i] = (byte) key.charAt(i);

            // Because 1024 is a multiple of 32, restarting the key index for each block keeps the
            // same phase as a running index; header byte 1057 sits in block 1 at count 33 and is
            // XORed with key byte 1.
            for (int j = 0; j < 100; j++) {
                int count = 0;
                int keyIndex = 0;
                while (count < 1024) {
                    if (32 == keyIndex) {
                        keyIndex = 0;
                    }
                    headerData[(j * 1024) + count] = (byte) (headerData[(j * 1024) + count] ^ keyBytes[keyIndex]);
                    count += 1;
                    keyIndex += 1;
                }
            }
            mDecryptedHeader = new ByteArrayInputStream(headerData);
        }
        try {
            transferInitializing(dataSpec);
            // Rewinds to the file start before skipping, so each open seeks absolutely to the
            // slate plus the requested position.
            mFile.getChannel().position(0);
            mFile.skip(CContentFile.SLATESIZE + dataSpec.position);

            // reset returns to offset 0 because no mark was set, so the header stream lines up
            // with the file position.
            mDecryptedHeader.reset();
            mDecryptedHeader.skip(dataSpec.position);
            //Set the number of bytes that can be read from the stream.
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? mFile.available() : dataSpec.length;
            if (bytesRemaining < 0) {
                return 0;
            }
        } catch (IOException e) {
            throw new CCustomDataSourceException(e);
        }
        opened = true;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws CCustomDataSourceException {
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesRead;
        try {
            bytesRead = mFile.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        } catch (IOException e) {
            throw new CCustomDataSourceException(e);
        }

        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
            bytesTransferred(bytesRead);
        }

        // Overwrites the just-read bytes with unmasked header bytes while any remain. A read that
        // crosses the end of the header gets only the bytes left; at position 102000 a 1000-byte
        // read takes 400 header bytes and keeps 600 raw file bytes.
        if (mDecryptedHeader.available() > 0)
            mDecryptedHeader.read(buffer, offset, bytesRead);

        return bytesRead;
    }

    @Override
    @Nullable
    public Uri getUri() {
        return uri;
    }


    @Override
    public void close() {
        uri = null;
        try {
            if (mFile != null) {
                mFile.close();
            }
        } catch (IOException e) {
            // Do nothing.
        } finally {
            // Clearing the stream makes the next open rebuild the header from scratch.
            mFile = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    /** Thrown when an {@link IOException} is encountered when reading from a file. */
    public static class CCustomDataSourceException extends IOException {

        CCustomDataSourceException(IOException cause) {
            super(cause);
        }

    }
}
