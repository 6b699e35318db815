package in.gartatix.exoGartatix;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Hands ExoPlayer a new decrypting data source for each load.
 */
public class CCustomDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new CCustomDataSource();
    }
}
