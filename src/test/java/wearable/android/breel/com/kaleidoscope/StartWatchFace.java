package wearable.android.breel.com.kaleidoscope;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the watch face as a watch's system does, at the real time, with its settings listener,
 * and saves the last frame as target/watchface.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWatchFace {
    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Robolectric.setupService(BReelWatchFaceConfigListenerService.class);
        WatchHost host = new WatchHost();
        WatchHost.run(3000);
        host.save("target/watchface.png");
        System.out.println("Watch face: " + host.framesDrawn + " frames, last one in target/watchface.png");
    }
}
