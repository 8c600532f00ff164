/*
 * Stand-in for the watch's watch-face host (android.support.wearable.watchface), which no registry
 * here serves. It keeps the visibility and ambient state that the host reports through the
 * engine's callbacks, and invalidate() draws a frame through onDraw on the canvas of the surface
 * holder handed to onCreate. It renders nothing of its own.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

    public class Engine extends WallpaperService.Engine {
        public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
        public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

        private final Handler mDrawHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder mSurfaceHolder;
        private WatchFaceStyle mWatchFaceStyle;
        private boolean mVisible;
        private boolean mInAmbientMode;
        private boolean mDrawPending;

        private final Runnable mDrawRunnable = () -> {
            mDrawPending = false;
            Canvas canvas = mSurfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, mSurfaceHolder.getSurfaceFrame());
            } finally {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mSurfaceHolder = holder;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        /** Schedules one frame on the main thread; several calls before it runs draw it once. */
        public void invalidate() {
            if (!mDrawPending) {
                mDrawPending = true;
                mDrawHandler.post(mDrawRunnable);
            }
        }
    }
}
