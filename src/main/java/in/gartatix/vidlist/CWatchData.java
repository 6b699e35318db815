/*
 * Immutable snapshot of one row of the watch store. Only classes in this package can build one,
 * because the constructor is package-private; CSQLite.getWatchData builds it after counting the
 * current opening.
 */
package in.gartatix.vidlist;

/**
 * What the watch store holds of one video.
 */
public class CWatchData {
    private final int _views;
    private final int _watchTime;          // seconds
    private final int _lastPlayPos;        // ms

    CWatchData(int views, int watchTime, int lastPlayPos) {
        _views = views;
        _watchTime = watchTime;
        _lastPlayPos = lastPlayPos;
    }

    public int get_views() { return _views; }

    public int get_watchTime() { return _watchTime; }

    public int get_lastPlayPos() { return _lastPlayPos; }
}
