/*
 * Starts the companion's settings screen under Robolectric, lets it run for a second, then draws
 * its decor view into a bitmap and writes it as a PNG. save is also usable on any laid-out view.
 */
package wearable.android.breel.com.kaleidoscope;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the companion's settings screen and saves it as target/companion.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCompanion {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second lets the connection and the config fetch settle, so the screen shows the
        // fetched values.
        WatchHost.run(1000);
        save(activity.getWindow().getDecorView(), "target/companion.png");
        System.out.println("Companion: screen in target/companion.png");
    }

    static void save(View view, String path) throws Exception {
        // The bitmap takes the view's laid-out size; a view that has not been laid out has zero
        // size. The relative path resolves against the working directory, whose target folder must
        // already exist. For PNG the quality argument of 100 has no effect, since PNG is lossless.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
