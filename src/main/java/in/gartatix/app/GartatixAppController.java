/*
 * Application subclass that holds process-wide playback state behind a static instance set in
 * onCreate, which other classes reach through getInstance. At startup it builds two data source
 * factories, a default one with a fixed user agent and a custom one, and it starts a timer
 * alongside a stopwatch. Choosing a video through setCurrentVideoFile builds the media source that
 * getMediaSource later returns. The chosen file also supplies the package whose hash the custom
 * data source uses as its key. The database handle and question list are only stored here for
 * other classes, and cleanOff closes the database and stops the timer.
 */
package in.gartatix.app;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import in.gartatix.exoGartatix.CCustomDataSourceFactory;
import in.gartatix.play.CCustomTimer;
import in.gartatix.play.StopWatch;
import in.gartatix.quizdoc.CQuestionData;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CSQLite;

import java.util.ArrayList;

public class GartatixAppController extends Application {

    /**
     * Null until onCreate runs; getInstance returns this field as is.
     */
    private static GartatixAppController _appCtrl;

    StopWatch mStopWatch;
    CContentFile currentVideoFile;

    CSQLite sqlite;

    DataSource.Factory defdataSourceFactory;
    CCustomDataSourceFactory dataSourceFactory;

    MediaSource mediaSource;

    CCustomTimer timer;


    ArrayList<CQuestionData> allQuestions;

    public static GartatixAppController getInstance() {
        return _appCtrl;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _appCtrl = this;
        defdataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36"));
        dataSourceFactory = new CCustomDataSourceFactory();

        /*
        timer thread
         */
        timer = new CCustomTimer();
        /*
        stop Watch
         */
        mStopWatch = new StopWatch();
        // Started once here in onCreate; cleanOff is what stops it.
        timer.start();
    }

    /**
     * clean off data , removing threads etc
     */
    public void cleanOff() {
        if (sqlite != null)
            sqlite.close();
        if (timer != null) {
            timer.stop();
        }
    }

    public CContentFile getCurrentVideoFile() {
        return currentVideoFile;
    }

    public void setCurrentVideoFile(CContentFile currentVideoFile) {

        this.currentVideoFile = currentVideoFile;
        // Live files stream as HLS through the default factory; other files load progressively,
        // and the custom factory is used only when the file is not marked as a YT source.
        if (currentVideoFile.get_openAsLive()) {
            mediaSource = new HlsMediaSource.Factory(defdataSourceFactory).createMediaSource(Uri.parse(currentVideoFile.get_absolutePath()));
        } else
            mediaSource = new ProgressiveMediaSource.Factory(currentVideoFile.get_openAsYT() ? defdataSourceFactory : dataSourceFactory)
                    .createMediaSource(Uri.parse(currentVideoFile.get_absolutePath()));

    }

    public CSQLite getSqlite() {
        return sqlite;
    }

    public void setSqlite(CSQLite sqlite) {
        this.sqlite = sqlite;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public CCustomTimer getTimer() {
        return timer;
    }

    public StopWatch getStopWatch() {
        return mStopWatch;
    }

    public ArrayList<CQuestionData> getAllQuestions() {
        return allQuestions;
    }

    public void setAllQuestions(ArrayList<CQuestionData> allQuestions) {
        this.allQuestions = allQuestions;
    }

}
