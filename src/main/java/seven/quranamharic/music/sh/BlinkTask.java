package seven.quranamharic.music.sh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given tick every delay milliseconds on the main thread while scheduled is true. The
 * owner posts runnable to start and removes it from handler to stop.
 */
public class BlinkTask {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final int delay = 500;
    public boolean scheduled;
    public final Runnable runnable;

    public BlinkTask(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (scheduled) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
