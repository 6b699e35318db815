package in.gartatix.play;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's timer thread: every tick period it counts, and on every divideByCounter-th count it
 * calls each registered listener on the timer thread.
 */
public class CCustomTimer {
    private static final long TICKPERIOD = 10000;

    public interface TickListener {
        void onTick();
    }

    // Listeners are added and removed on the main thread while the timer thread calls them.
    private final Map<String, TickListener> _listeners = new ConcurrentHashMap<>();
    private volatile int _divideByCounter = 1;
    private Thread _thread;

    public void start() {
        _thread = new Thread(() -> {
            long counter = 0;
            while (true) {
                try {
                    Thread.sleep(TICKPERIOD);
                }
                catch (InterruptedException e) {
                    return;
                }
                if (++counter % _divideByCounter == 0) {
                    for (TickListener listener : _listeners.values()) {
                        listener.onTick();
                    }
                }
            }
        }, "CCustomTimer");
        _thread.setDaemon(true);
        _thread.start();
    }

    public void stop() {
        if (_thread != null) {
            _thread.interrupt();
            _thread = null;
        }
    }

    public void setTickListener(TickListener listener, String tag) {
        _listeners.put(tag, listener);
    }

    public void removeTickListener(String tag) {
        _listeners.remove(tag);
    }

    public void set_divideByCounter(int value) {
        _divideByCounter = value;
    }
}
