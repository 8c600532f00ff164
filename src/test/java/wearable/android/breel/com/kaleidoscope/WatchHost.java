/*
 * Stands in for both the watch and its drawing surface. The constructor drives the engine through
 * creation, surface size, round insets, display properties and visibility, and hands itself over
 * as the SurfaceHolder, so every frame the engine draws lands in one shared bitmap. Draws and
 * timers run only on the main looper, so tests call run to let them through. They then read the
 * bitmap, the frame count, or the engine's private state through field and call.
 */
package wearable.android.breel.com.kaleidoscope;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * Does the watch's part for the watch face under Robolectric: creates the service and its engine,
 * calls the engine's lifecycle as a watch does, and keeps the frames it draws in a bitmap.
 */
public class WatchHost implements SurfaceHolder {
    /**
     * Width and height in pixels of the square bitmap, and the size reported both to
     * onSurfaceChanged and by getSurfaceFrame.
     */
    public static final int SIZE = 320;

    public final Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    public final BReelWatchFaceService service;
    public final CanvasWatchFaceService.Engine engine;
    /**
     * Goes up once per unlockCanvasAndPost, that is once per finished frame; comparing it across a
     * run shows whether the face redrew.
     */
    public int framesDrawn;
    /** Runs after each frame that the engine draws. */
    public Runnable onFrame = () -> { };

    /** Starts the face as a watch does and lets it run for a second. */
    public WatchHost(boolean lowBitAmbient, boolean burnInProtection) {
        service = Robolectric.setupService(BReelWatchFaceService.class);
        engine = service.onCreateEngine();
        // The holder has to reach the engine before anything asks for a redraw, since a draw locks
        // its canvas through this holder.
        engine.onCreate(this);
        engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, SIZE, SIZE);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        properties.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_BURN_IN_PROTECTION, burnInProtection);
        engine.onPropertiesChanged(properties);
        engine.onVisibilityChanged(true);
        // Properties and visibility only take effect once the main looper runs, so this second
        // lets the first frames and any ticking timers happen.
        run(1000);
    }

    public WatchHost() {
        this(false, false);
    }

    /** Runs the main thread for the given time: timers, animations, messages and frames. */
    public static void run(long millis) {
        // Advances the looper's clock by the given time and runs every message due by then,
        // including ones posted while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * getDeclaredField looks only at the engine's own class, so inherited fields are not found and
     * give NoSuchFieldException.
     */
    public Object field(String name) throws ReflectiveOperationException {
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    /**
     * The types must match the declared parameter types exactly; an exception thrown inside the
     * method comes out wrapped in InvocationTargetException.
     */
    public Object call(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method method = engine.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(engine, args);
    }

    public void save(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    public Canvas lockCanvas() {
        // Each lock wraps the same bitmap in a fresh Canvas, so a frame paints over the previous
        // one instead of a cleared surface.
        return new Canvas(frame);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        framesDrawn++;
        onFrame.run();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, SIZE, SIZE);
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
