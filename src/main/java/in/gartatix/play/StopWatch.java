package in.gartatix.play;

import android.os.SystemClock;

/**
 * Counts the time that a video plays: paused stretches are left out.
 */
public class StopWatch {
    private long _startTime;            // when the running stretch began, ms
    private long _elapsedTime;          // ms counted before the running stretch
    private boolean _running;

    public void start() {
        _elapsedTime = 0;
        _startTime = SystemClock.elapsedRealtime();
        _running = true;
    }

    public void pause() {
        if (_running) {
            _elapsedTime += SystemClock.elapsedRealtime() - _startTime;
            _running = false;
        }
    }

    public void resume() {
        if (!_running) {
            _startTime = SystemClock.elapsedRealtime();
            _running = true;
        }
    }

    public void stop() {
        pause();
    }

    public long getElapsedTimeSecs() {
        long elapsed = _elapsedTime + (_running ? SystemClock.elapsedRealtime() - _startTime : 0);
        return elapsed / 1000;
    }
}
