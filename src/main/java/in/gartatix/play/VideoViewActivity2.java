/*
 * Plays the current video from the app controller in ExoPlayer and overlays a token text that
 * moves to random screen spots. onCreate restores or loads the resume position and shows watch
 * statistics, and the lifecycle callbacks create and release the player: in onStart above API 23,
 * in onResume otherwise. The shared stopwatch runs only while playback is ready and playing. The
 * timer's ticks re-show the overlay unless the activity is paused. onStop stores the resume
 * position and the watch seconds, scaled by the chosen playback speed, in SQLite.
 */
package in.gartatix.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CWatchData;

import java.util.Locale;
import java.util.Random;

public class VideoViewActivity2  extends Activity implements Player.EventListener, PlaybackPreparer, CCustomTimer.TickListener {
    private static final String TAG = "VideoViewActivity2-h";

    /**
     * Bundle keys under which onSaveInstanceState stores the window, position and autoplay flag
     * for onCreate to read back.
     */
    private static final String KEY_WINDOW = "keywin";
    private static final String VIDEOPOS = "vidpos";
    private static final String VIDEOPLAYING = "vidplaying";

    SimpleExoPlayer mPlayer;
    PlayerView mPlayerView;

    int mPixelWidth = 240;
    int mPixelHeight = 240;
    Random mRandom = new Random();
    Handler mHandler = new Handler();
    TextView mToast;
    CContentFile mVideoFile;
    GartatixAppController mHac;
    /**
     * Index into mSpeedList, not a speed value; 6 selects "1.0x", and valid indexes run 0 to 16.
     */
    int mPlayBackSpeed = 6;
    final CharSequence[] mSpeedList = { "0.4x", "0.5x", "0.6x", "0.7x", "0.8x", "0.9x", "1.0x", "1.1x",
    "1.2x", "1.3x", "1.4x", "1.5x", "1.6x", "1.7x", "1.8x", "1.9x", "2.0x" };

    /**
     * Resume state, written by updateStartPosition or clearStartPosition and read by
     * initializePlayer; startWindow starts at 0, so a fresh launch still seeks to startPosition.
     */
    boolean startAutoPlay;
    int startWindow;
    long startPosition;
    boolean mPausePopup;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHac = GartatixAppController.getInstance();

        mVideoFile = mHac.getCurrentVideoFile();

        // Every later step dereferences these controller objects, so the activity closes before
        // inflating any layout if one is missing.
        if (null == mVideoFile || null == mHac.getSqlite() || null == mHac.getStopWatch() || null == mHac.getTimer()) {
            Log.d(TAG, "premature finish...");
            finish();
            return;
        }
        setContentView(R.layout.activity_videoview2);

        mToast = findViewById(R.id.tvToast);

        mPlayerView = findViewById(R.id.vvMain2);

        mPlayerView.requestFocus();

        // Tapping the video toggles between play and pause; onPlayerStateChanged then pauses or
        // resumes the stopwatch.
        mPlayerView.getVideoSurfaceView().setOnClickListener(v -> {
            Log.e(TAG, "clicked!");
            if (mPlayer.getPlayWhenReady()) {
                mPlayer.setPlayWhenReady(false);
            }
            else {
                mPlayer.setPlayWhenReady(true);
            }
        });

        mPlayerView.getVideoSurfaceView().setOnLongClickListener(v -> {
            showPlayBackSpeedDialog();
            return  true;
        });

        mPlayBackSpeed = new CProfileManager(this).getPlaybackSpeed();

        if (savedInstanceState != null) {
            startPosition = savedInstanceState.getLong(VIDEOPOS, 0);
            startWindow = savedInstanceState.getInt(KEY_WINDOW, 0);
            startAutoPlay = savedInstanceState.getBoolean(VIDEOPLAYING, true);
        } else {
            startAutoPlay = true;

            // Only a fresh launch reads the stored resume position and counters; a recreated
            // activity takes them from the saved Bundle instead.
            final CWatchData watchData = mHac.getSqlite().getWatchData(mVideoFile.get_videoGUID(),
                    mVideoFile.get_package(), mVideoFile.get_videoName(), mVideoFile.get_videoDuration());

            startPosition = watchData.get_lastPlayPos();

            // Watch time is in seconds and is rounded to minutes, so 150 s shows as 3 minutes.
            // With a 3600 s quota and 900 s watched, the balance reads 45 of 60.
            String watchStuff = String.format(Locale.ENGLISH, "%s%n%nViewed %d times, %d minutes watched.%s%s",
                    mVideoFile.get_videoName(), watchData.get_views(), Math.round(watchData.get_watchTime() / 60.0F),
                    mVideoFile.is_showExpiry() ? String.format(Locale.ENGLISH, "%n%nPackage expires in %d days", mVideoFile.get_packageExpiry()) : "",
                    mVideoFile.get_watchTimeQuotaSeconds() > 0 ?
                            String.format(Locale.ENGLISH, "%n%nBalance watch miniutes %d of %d allowed.",
                                    Math.round((mVideoFile.get_watchTimeQuotaSeconds() - watchData.get_watchTime()) / 60.0F),
                                    Math.round(mVideoFile.get_watchTimeQuotaSeconds() / 60.0F)) : "");

            if (mVideoFile.is_showInterstitial()) {
                // Sets the shared timer's divide-by counter to 1 or 2, depending on
                // is_isSystemTimerFast.
                mHac.getTimer().set_divideByCounter(mVideoFile.is_isSystemTimerFast() ? 1 : 2);
            }
            Toast.makeText(this, watchStuff, Toast.LENGTH_LONG).show();
        }

        mToast.setTextColor(mVideoFile.get_popUpColor());
        mToast.setTypeface(null, Typeface.BOLD);
        String popupText = mVideoFile.get_popupText();

        // The overlay always contains the token ID; a configured popup text becomes a prefix,
        // giving "text(token)".
        if (popupText == null || popupText.isEmpty()) {
            popupText = mVideoFile.get_tokenID();
        }
        else {
            popupText = String.format("%s(%s)", popupText, mVideoFile.get_tokenID());
        }

        mToast.setText(popupText);

        showPopupToast();
    }

    void setPlayBackSpeed() {
        // Turns the label into the player speed by removing the "x" and parsing what remains, so
        // "1.5x" becomes 1.5f.
        PlaybackParameters pbp = new PlaybackParameters(Float.parseFloat(mSpeedList[mPlayBackSpeed].toString().replace("x", "")));
        mPlayer.setPlaybackParameters(pbp);
    }

    void showPlayBackSpeedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Playback Speed");


        // The chosen index is saved to the profile before the speed is applied, so later launches
        // reuse it through onCreate.
        alertDialog.setSingleChoiceItems(mSpeedList, mPlayBackSpeed, (dialog, which) -> {
            mPlayBackSpeed = which;
            new CProfileManager(this).setPlaybackSpeed(mPlayBackSpeed);
            setPlayBackSpeed();
            dialog.dismiss();
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reads the live player first, so the Bundle holds the current position and not the one
        // from the last release.
        updateStartPosition();
        outState.putBoolean(VIDEOPLAYING, startAutoPlay);
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(VIDEOPOS, startPosition);
        Log.d(TAG, "startPositionUpdate " + startPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Reaching the end closes the activity, and onStop then saves the watch data.
        if (playbackState == Player.STATE_ENDED) {
            finish();
        }

        // The stopwatch counts only in READY with playWhenReady set, so time spent buffering or
        // paused is not counted as watched.
        if (playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                mHac.getStopWatch().resume();
                Log.d(TAG, "playing");
            } else {
                mHac.getStopWatch().pause();
                Log.d(TAG, "paused");
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (mPlayer.getPlayerError() != null) {
            // The user has performed a seek whilst in the error state. Update the resume position so
            // that if the user then retries, playback resumes from the position to which they seeked.
            updateStartPosition();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.d(TAG, e.getMessage());
    }

    @Override
    public void preparePlayback() {
        initializePlayer();
    }

    private void initializePlayer() {
        if (mPlayer == null) {
            // The player is built only once per lifecycle; after releasePlayer sets mPlayer to
            // null, the next call builds a new one.
            mPlayer = new SimpleExoPlayer.Builder(this).build();
            mPlayer.addListener(this);
            mPlayer.setPlayWhenReady(startAutoPlay);

            final SurfaceView surfaceView = (SurfaceView) mPlayerView.getVideoSurfaceView();

            if (surfaceView != null) {
                // A secure surface keeps the video frames out of screenshots and non-secure
                // displays.
                surfaceView.setSecure(true);
            }
            mPlayerView.setPlayer(mPlayer);
            mPlayerView.setPlaybackPreparer(this);

            mPlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);

            Toast.makeText(this, mVideoFile.get_videoName(), Toast.LENGTH_LONG).show();

            // Screen size in pixels

            Configuration config = getResources().getConfiguration();
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Turns dp into pixels as dp * densityDpi / 160; for example 360 dp at 480 dpi gives
            // 1080 px. showPopupToast uses these bounds.
            mPixelWidth = config.screenWidthDp  * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            mPixelHeight = config.screenHeightDp  * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        }

        // Only clearStartPosition sets INDEX_UNSET. In that case no seek happens, and prepare's
        // resetPosition argument is true, so playback starts from the default position.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
                mPlayer.seekTo(startWindow, startPosition);
        }

        setPlayBackSpeed();

        mPlayer.prepare(mHac.getMediaSource(), !haveStartPosition, false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Drops the current player and its resume state, so the next initializePlayer starts the
        // media without a seek.
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player is created in onStart and released in onStop; otherwise this
        // happens in onResume and onPause.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (mPlayerView != null) {
                mPlayerView.onResume();
            }
        }
        // Each start subscribes to the shared timer under TAG and starts the stopwatch; onStop
        // removes the subscription and stops the stopwatch.
        mHac.getTimer().setTickListener(this, TAG);
        mHac.getStopWatch().start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check also covers newer APIs if onStart left no player.
        if (Util.SDK_INT <= 23 || mPlayer == null) {
            initializePlayer();
            if (mPlayerView != null) {
                mPlayerView.onResume();
            }
        }

        // Lets onTick show the overlay again; onPause sets the flag to suppress it.
        mPausePopup = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (mPlayerView != null) {
                mPlayerView.onPause();
            }
            releasePlayer();
        }

        mPausePopup = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (mPlayerView != null) {
                mPlayerView.onPause();
            }
            releasePlayer();
        }
        mHac.getTimer().removeTickListener(TAG);

        // Only positions past 30 s are saved, and they are wound back 10 s: stopping at 45000 ms
        // stores 35000. startPosition was just refreshed by releasePlayer, or on API 23 and below
        // by onPause.
        if (startPosition > 30000)
            mHac.getSqlite().savePlayPos((int)(startPosition - 10000), mVideoFile.get_videoGUID());

        mHac.getStopWatch().stop();

        // Save play time!

        float speedMult = Float.parseFloat(mSpeedList[mPlayBackSpeed].toString().replace("x", ""));

        // Calculate real watch time
        int playSeconds = (int)(mHac.getStopWatch().getElapsedTimeSecs() * speedMult * 10.0F / 10.0F);

        // Watch time scaled by speed: 600 s at 1.5x counts as 900 s. It is then capped at the
        // video duration before it is added to the stored total.
        if (playSeconds > mVideoFile.get_videoDuration())
            playSeconds = mVideoFile.get_videoDuration();

        mHac.getSqlite().savePlaySeconds( playSeconds, mVideoFile.get_videoGUID(), mVideoFile.get_package());
        Log.d(TAG, "Activity Stopped!");
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Screen size in pixels

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Recomputes the overlay bounds for the new screen size, using the same dp-to-pixel
        // formula as initializePlayer.
        mPixelWidth = configuration.screenWidthDp  * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        mPixelHeight = configuration.screenHeightDp  * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // The position must be captured before release, because the player cannot be queried
            // after it is released.
            updateStartPosition();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void updateStartPosition() {
        if (mPlayer != null) {
            // Autoplay resumes only if the player was both READY and set to play, so a paused or
            // buffering video stays paused after recreation. Negative positions are clamped to 0.
            startAutoPlay = mPlayer.getPlaybackState() == Player.STATE_READY && mPlayer.getPlayWhenReady();
            startWindow = mPlayer.getCurrentWindowIndex();
            startPosition = Math.max(0, mPlayer.getContentPosition());
        }
    }

    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    @Override
    public void onTick() {
        // No overlay is shown between onPause and onResume.
        if (mPausePopup)
            return;

        showPopupToast();
    }

    void showPopupToast() {
        mHandler.post(() -> {
            // Show the overlay text at a random position, then hide it again after a while
            int newX = mRandom.nextInt(mPixelWidth - 80) + 40;
            mToast.setX(newX);
            mToast.setY(mRandom.nextInt(mPixelHeight - 80) + 40);
            if (mPixelWidth > newX) {
                mToast.setWidth(mPixelWidth - newX);
            }
            mToast.setVisibility(View.VISIBLE);

            // Each call schedules its own hide after 6 seconds, so the text appears briefly on
            // every timer tick.
            mToast.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mToast.setVisibility(View.GONE);
                }
            }, 6000);
        });
    }
}
