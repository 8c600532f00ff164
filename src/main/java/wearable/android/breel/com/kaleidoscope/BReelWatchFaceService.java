/*
 * Renders a kaleidoscope watch face: a radial gradient background, a rotated and scaled mirror
 * bitmap, a pre-drawn tick dial, a signature bitmap, and either analog hands or a digital time
 * string. While the face is visible and interactive, a Handler loop redraws about every 33 ms, and
 * onDraw compares the current hour with the hour of the loaded image to schedule a delayed
 * transition. A transition either runs one pose animation or chains a short fade-out, an image
 * reload and a fade-in; every animator update writes shared pose fields that onDraw reads.
 * Settings arrive as a DataMap from the Wearable Data API, are applied key by key, and are echoed
 * to connected nodes. onApplyWindowInsets reads the canvas size recorded by onSurfaceChanged and
 * then builds the bitmaps and loads the first image.
 */
package wearable.android.breel.com.kaleidoscope;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.TimeZone;

/**
 * Standalone WatchFace implementation
 */
public class BReelWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "BReelWatchFaceService";

    private static final String ANALOG = "analog";
    private static final String DIGITAL = "digital";

    private static final String LIGHT = "light";
    private static final String DARK = "dark";

    private static final int TWENTY_FOUR = 24;
    private static final int TWELVE = 12;

    /**
     * Frame interval of the interactive redraw loop; 33 ms gives roughly 30 frames per second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 33;

    /**
     * Holds all drawing, animation and config state for one face; the framework callbacks below
     * read and write these fields directly, and the animators and handlers are created in
     * onCreate.
     */
    private class Engine extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        /**
         * The only message the update handler acts on; removing it stops the redraw loop until
         * something sends it again.
         */
        static final int MSG_UPDATE_TIME = 0;

        Time mTime;

        boolean mAmbient;
        boolean mRound;

        int mWidth, mHeight;
        int halfWidth, halfHeight;
        /**
         * Hour for which the current kaleidoscope was chosen. onDraw compares it with mTime.hour
         * to spot an hour change, and setKaleidoscope updates it when it starts an image change.
         */
        int mHour;

        /**
         * Off-screen bitmap holding the tick marks. It is redrawn only when theme, ambient mode or
         * visibility changes, and it is copied to the screen each frame so the ticks are not
         * recomputed per frame.
         */
        Bitmap mDialBitmap;
        Canvas mDialCanvas;

        Typeface mNumberTypeface = Typeface.createFromAsset(BReelWatchFaceService.this.getAssets(),
                "fonts/FuturaStd-Book.otf");
        Paint mHandPaint;
        /**
         * Hand color saved on entering ambient mode, where the hand is forced to white, and put
         * back on leaving it.
         */
        int mHandPaintPrevColor;
        /**
         * Gradient colors and stops. onCreate fills two defaults, and refreshKaleidoscope replaces
         * both arrays with the Config values for the chosen image before it builds the
         * RadialGradient.
         */
        private int[] mColors;
        private float[] mStops;

        /**
         * Bound to the looper of the thread that ran onCreate; runOnUiThread posts config-driven
         * kaleidoscope changes through it.
         */
        Handler uiHandler;

        Paint mHourDialLinePaint;
        Paint mMinuteDialLinePaint;
        Paint mSecondDialLinePaint;

        Config mConfig;

        /**
         * Zero-saturation color filter put on the mirror and background paints in ambient mode, so
         * both render in grayscale.
         */
        ColorMatrixColorFilter mGrayScaleFilter;
        /**
         * New images are loaded into the first mirror canvas. The second is built from the first's
         * bitmap, and onDraw draws only the second's bitmap.
         */
        MirrorCanvas mMirrorCanvas1;
        MirrorCanvas mMirrorCanvas2;
        Paint mMirrorPaint;
        Paint mNumberPaint;
        Paint mSignaturePaint;

        /**
         * Receives the current kaleidoscope rotation about the screen center on every pose update.
         */
        Matrix mMirrorMatrix;

        /**
         * The signature bitmap currently drawn; it points at either the light or the dark variant,
         * chosen by theme and ambient mode.
         */
        Bitmap mSignatureBitmap;
        Bitmap mSignatureLightBitmap;
        Bitmap mSignatureDarkBitmap;

        Rect mInsets;
        Rect mCanvasRect;

        private Paint mPaintBgd;
        private RadialGradient mGradient;

        /**
         * Half the screen diagonal, used as the gradient radius so the gradient reaches the
         * corners of a square screen.
         */
        private float mRad;

        /**
         * Hand outlines, pre-translated in onCreate so that the pivot sits at the origin; onDraw
         * only has to rotate them.
         */
        Path mSecondsHandPath, mMinuteHandPath, mHourHandPath;
        Matrix mSecondsHandMatrix = new Matrix(), mMinuteHandMatrix = new Matrix(), mHourHandMatrix = new Matrix();

        // Kaleidoscope Parameters
        ValueAnimator mKAnimator, mKInAnimator, mKOutAnimator;
        /**
         * Sign flipped on each setKaleidoscope call, so successive overall rotation targets
         * alternate between positive and negative angles.
         */
        float mKDirection = 1.0f;

        /**
         * Each pose value has a current value plus a Start/End pair. setKaleidoscope fills the
         * pair, and updateKaleidoscopeByValue interpolates between them with the animator
         * fraction.
         */
        float mKRotation = 0.0f;
        float mKRotationStart = 0.0f;
        float mKRotationEnd = 0.0f;

        float mKMirror1Rotation = 0.0f;
        float mKMirror1RotationStart = 0.0f;
        float mKMirror1RotationEnd = 0.0f;

        float mKMirror1OffsetX = 0.0f;
        float mKMirror1OffsetXStart = 0.0f;
        float mKMirror1OffsetXEnd = 0.0f;

        float mKMirror1OffsetY = 0.0f;
        float mKMirror1OffsetYStart = 0.0f;
        float mKMirror1OffsetYEnd = 0.0f;

        float mKMirror2Rotation = 0.0f;
        float mKMirror2RotationStart = 0.0f;
        float mKMirror2RotationEnd = 0.0f;

        /**
         * mKAlpha dims the mirror in ambient mode (0.6 against 1.0) and mKFadeAlpha carries the
         * transition fade; onDraw multiplies them, e.g. 0.6 × 0.5 × 255 = 76.5, which rounds to
         * 77.
         */
        float mKAlpha = 1.0f;
        float mKFadeAlpha = 1.0f;
        /**
         * mKBaseScale is set from the screen shape (0.90 round, 0.94 square). mKScale is the
         * transition zoom, and onDraw multiplies the two.
         */
        float mKBaseScale = 1.0f;
        float mKScale = 1.0f;

        /**
         * Defaults until the config DataMap sets them: analog hands and 12-hour digits.
         */
        String mWatchType = ANALOG;
        int mHourFormat = TWELVE;

        /**
         * With mUseDebugTime, the clock starts at the debug hour, minute and second and advances
         * with elapsed realtime. mLoopTransition also jumps one hour on each frame with no running
         * animation.
         */
        boolean mUseDebugTime = false;
        boolean mLoopTransition = false;
        int mDebugHour = 20;
        int mDebugMinute = 59;
        int mDebugSecond = 00;
        long mDebugTimeStartMs = 0;
        long mDebugTimeMs = 0;
        long mSystemTimeStartMs = 0;

        /**
         * Id of the image currently loaded, set at the end of refreshKaleidoscope and used for
         * theme lookups in updateDrawSettings.
         */
        int mKaleidoscopeId;

        /**
         * -1 means the image follows the hour. A non-negative value is a user-chosen image that
         * the fade-out end handler loads when auto mode is off.
         */
        int mUserKaleidoscopeId = -1;

        boolean mAutoMode = true;
        /**
         * The hour-change transition starts 500 ms after detection. The pose animation lasts 2500
         * ms, the fade-in 1250 ms and the fade-out 250 ms.
         */
        int mAnimationDelay = 500;
        int mAnimationDuration = 2500;
        Handler mAnimationHandler;

        int mBgColor = Color.BLACK;

        /**
         * One client per engine. It connects when the face becomes visible and disconnects when it
         * is hidden; this engine receives its connection callbacks.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(BReelWatchFaceService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        /**
         * Redraw loop. It refreshes mTime, invalidates only when no animator is running, because
         * animator update listeners already invalidate each frame, and re-posts itself while the
         * face is visible and interactive.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        updateTime();
                        Animator runningAnimator = runningAnimator();
                        if(runningAnimator == null) {
                            invalidate();
                        }
                        // The chain ends when the face is hidden or goes ambient;
                        // onAmbientModeChanged and updateTimer send the message again to restart
                        // it.
                        if (isVisible() && !isInAmbientMode()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next frame to a 33 ms boundary of wall time, e.g. when
                            // timeMs % 33 is 10 the delay is 23 ms, so frames do not drift.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };


        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets mTime to the zone from the broadcast. The cached hour is kept, so onDraw
                // sees a new local hour and schedules a transition.
                mTime.clear(intent.getStringExtra("time-zone"));
                updateTime();
            }
        };
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mLowBitAmbient;
        private boolean mBurnInProtection;
        /**
         * Posted with mAnimationDelay to start an hour-driven transition. setKaleidoscope and the
         * ambient entry remove it so that a pending copy cannot fire later.
         */
        private Runnable animationDelayRunnable = new Runnable() {
            @Override
            public void run() {
                setKaleidoscope(-1);
            }
        };

        /**
         * Creates everything that does not depend on screen size; bitmaps, mirrors and the number
         * paint wait for onApplyWindowInsets.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);
            uiHandler = new Handler();

            // Short peek cards, an interruptive card background, and the system time hidden
            // because the face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(BReelWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.TOP | Gravity.LEFT)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.LEFT)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setShowSystemUiTime(false)
                    .build());

            mTime = new Time();
            // Freezes the start of debug time and the realtime reference that updateTime adds
            // elapsed time to.
            if (mUseDebugTime) {
                mTime.set(mDebugSecond, mDebugMinute, mDebugHour, 1, 1, 2014);
                mDebugTimeStartMs = mTime.toMillis(true);
                mDebugTimeMs = mDebugTimeStartMs;
                mSystemTimeStartMs = SystemClock.elapsedRealtime();
            }
            // Seeds the hour so that the first refreshKaleidoscope in onApplyWindowInsets loads
            // the image for the current hour.
            mHour = updateTime().hour;

            mAnimationHandler = new Handler();

            // Pose-only animation: sweeps from the Start pose to the End pose over the full
            // duration, with no image change.
            mKAnimator = ValueAnimator.ofFloat(0, 1);
            mKAnimator.setDuration(mAnimationDuration);
            mKAnimator.setInterpolator(new DecelerateInterpolator());
            mKAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    onKAnimationUpdate(value);
                }
            });

            // Fade-in animation at half the duration; its update runs the pose fraction backwards
            // while alpha rises.
            mKInAnimator = ValueAnimator.ofFloat(0, 1);
            mKInAnimator.setDuration(mAnimationDuration / 2);
            mKInAnimator.setInterpolator(new DecelerateInterpolator());
            mKInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    onKInAnimationUpdate(value);
                }
            });

            // Fade-out animation at a tenth of the duration (250 ms); when it ends, the image is
            // swapped and the fade-in starts.
            mKOutAnimator = ValueAnimator.ofFloat(0, 1);
            mKOutAnimator.setDuration(mAnimationDuration / 10);
            mKOutAnimator.setInterpolator(new DecelerateInterpolator());
            mKOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    onKOutAnimationUpdate(value);
                }
            });
            // Loads the user image only when auto mode is off and a user id is set; otherwise it
            // loads mHour, e.g. 14 loads "bg_14". The fade-in then starts from the swapped image.
            mKOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    refreshKaleidoscope((mUserKaleidoscopeId >= 0 && !mAutoMode) ? mUserKaleidoscopeId : mHour);
                    mKInAnimator.start();
                }
            });

            // Supplies each image's theme, gradient stops and colors, read from the app assets.
            mConfig = new Config(getAssets());

            mMirrorPaint = new Paint();
            mMirrorPaint.setFilterBitmap(true);
            mHourDialLinePaint = new Paint();
            mMinuteDialLinePaint = new Paint();
            mSecondDialLinePaint = new Paint();

            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            mGrayScaleFilter = new ColorMatrixColorFilter(cm);

            mMirrorMatrix = new Matrix();

            mSignatureLightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature_light);
            mSignatureDarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature_dark);

            mHandPaint = new Paint();
            mHandPaint.setStyle(Paint.Style.FILL);

            mSignaturePaint = new Paint();
            mSignaturePaint.setFilterBitmap(true);

            mInsets = new Rect();

            mColors = new int[2];
            mColors[0] = Color.parseColor("#fbfcfe");
            mColors[1] = Color.parseColor("#f5f8fd");

            mStops = new float[2];
            mStops[0] = 0.38f;
            mStops[1] = 1f;

            mPaintBgd = new Paint();
            mPaintBgd.setDither(true);

            // A 2 × 155 rectangle. Translating by (-1, -135.46) makes it span x -1..1 and y
            // -135.46..19.54, so at 0° it points up toward twelve with a 19.54 tail past the
            // pivot.
            mSecondsHandPath = new Path();
            mSecondsHandPath.moveTo(0, 0);
            mSecondsHandPath.lineTo(2, 0);
            mSecondsHandPath.lineTo(2, 155);
            mSecondsHandPath.lineTo(0, 155);
            mSecondsHandPath.close();

            mSecondsHandMatrix.setTranslate(-1, -135.46f);
            mSecondsHandPath.transform(mSecondsHandMatrix);

            // Tapered hand with its tip at y 0 and its widest point at 139.63. After translation
            // the tip is at -135.461, the widest point sits just below the pivot and the tail ends
            // near 19.54.
            mMinuteHandPath = new Path();
            mMinuteHandPath.moveTo(8.8f, 155);
            mMinuteHandPath.lineTo(7.13f, 155);
            mMinuteHandPath.lineTo(0, 139.63f);
            mMinuteHandPath.lineTo(7.03f, 0);
            mMinuteHandPath.lineTo(8.9f, 0);
            mMinuteHandPath.lineTo(15.93f, 139.63f);
            mMinuteHandPath.close();

            mMinuteHandMatrix.setTranslate(-7.963f, -135.461f);
            mMinuteHandPath.transform(mMinuteHandMatrix);

            // The widest point (13.4 across at y 65.35) is moved onto the pivot, so the tip lands
            // at -65.35 and the tail at about 19.54.
            mHourHandPath = new Path();
            mHourHandPath.moveTo(7.54f, 84.89f);
            mHourHandPath.lineTo(13.4f, 65.35f);
            mHourHandPath.lineTo(7.64f, 0);
            mHourHandPath.lineTo(5.76f, 0);
            mHourHandPath.lineTo(0, 65.35f);
            mHourHandPath.lineTo(5.86f, 84.89f);
            mHourHandPath.close();

            mHourHandMatrix.setTranslate(-6.699f, -65.35f);
            mHourHandPath.transform(mHourHandMatrix);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // onApplyWindowInsets reads this rect's size, so it must be set before insets are
            // applied.
            mCanvasRect = new Rect(0, 0, width, height);
        }

        /**
         * Enable/Disable/Set the kaleidoscope auto mode
         * @param shouldEnable
         */
        public void setAutoMode(boolean shouldEnable, int opt_userKaleidoscopeId) {
            // Turning auto mode on always hands control back to the hour. Turning it off with a
            // valid, different id switches at once, while -1 or the current id keeps the current
            // image.
            mAutoMode = shouldEnable;

            if(mAutoMode) {
                setKaleidoscope(-1);
            } else if(opt_userKaleidoscopeId >= 0 && opt_userKaleidoscopeId != mKaleidoscopeId) {
                setKaleidoscope(opt_userKaleidoscopeId);
            }
        }

        /**
         * Set the watchface mode: analog, digital
         * @param watchType
         */
        public void setWatchType(String watchType) {
            mWatchType = watchType;
        }
        /**
         * onDraw checks only for TWELVE; any other value renders the hour as a zero-padded 24-hour
         * number.
         */
        public void setHourFormat(int hourFormat) { mHourFormat = hourFormat; }

        /**
         * Set the current kaleidoscope to use
         * @param opt_userKaleidoscopeId
         */
        public void setKaleidoscope(int opt_userKaleidoscopeId) {
            // Stored before anything else because the fade-out end listener reads it later to
            // decide which image to load.
            mUserKaleidoscopeId = opt_userKaleidoscopeId;

            // In auto mode the id is -1, so this holds whenever an image has been loaded; in that
            // case every call starts some animation.
            if(mUserKaleidoscopeId != mKaleidoscopeId) {
                // Drops a pending delayed call so it cannot retrigger after this transition
                // starts.
                mAnimationHandler.removeCallbacks(animationDelayRunnable);
                Animator runningAnimator = runningAnimator();

                // Pausing stops the old animator's updates from overwriting the pose fields; the
                // new targets start from the pose it had reached.
                if(runningAnimator != null) {
                    runningAnimator.pause();
                }

                mKDirection *= -1;
                // Start values are taken modulo 360 so they stay within (-360, 360). The overall
                // end is absolute, e.g. direction -1 with a draw of 120 gives -120.
                mKRotationStart = mKRotation % 360;
                mKRotationEnd = Utils.uniformRandom(0, 180) * mKDirection;

                mKMirror1RotationStart = mKMirror1Rotation % 360;
                // Mirror 1's end is relative to its start, so its angle keeps accumulating across
                // transitions.
                mKMirror1RotationEnd = mKMirror1RotationStart + Utils.uniformRandom(0, 90);

                mKMirror1OffsetXStart = mKMirror1OffsetX;
                // Small random targets for mirror 1's offsets, X between -0.01 and 0.04 and Y
                // between 0 and 0.02, interpolated from the current offsets.
                mKMirror1OffsetXEnd = Utils.uniformRandom(-0.01f, 0.04f);
                mKMirror1OffsetYStart = mKMirror1OffsetY;
                mKMirror1OffsetYEnd = Utils.uniformRandom(0.0f, 0.02f);

                mKMirror2RotationStart = mKMirror2Rotation % 360;
                // Mirror 2's target builds on mirror 1's new end plus up to 90 more degrees, so
                // the two mirrors rotate together.
                mKMirror2RotationEnd = mKMirror1RotationEnd + Utils.uniformRandom(0, 90);

                // Auto mode: if the loaded image is not the current hour's, e.g. image 13 at
                // 14:05, the image is swapped via fade-out; otherwise only the pose animates.
                if (mAutoMode) {
                    if (mKaleidoscopeId != mTime.hour) {
                        mHour = mTime.hour;
                        String nextTheme = mConfig.getTheme(mTime.hour);
                        // A LIGHT theme gives a black background when interactive and white in
                        // ambient; a DARK theme gives white.
                        if (nextTheme.equals(LIGHT)) {
                            if(isInAmbientMode()) {
                                mBgColor = Color.WHITE;
                            } else {
                                mBgColor = Color.BLACK;
                            }
                        } else if (nextTheme.equals(DARK)) {
                            mBgColor = Color.WHITE;
                        }
                        mKOutAnimator.start();
                    } else {
                        mKAnimator.start();
                    }
                } else {
                    // Manual mode: a chosen id goes through fade-out and reload with that image's
                    // theme; -1 only animates the pose.
                    if(mUserKaleidoscopeId >= 0) {
                        mHour = mTime.hour;
                        String nextTheme = mConfig.getTheme(mUserKaleidoscopeId);
                        if (nextTheme.equals(LIGHT)) {
                            if(isInAmbientMode()) {
                                mBgColor = Color.WHITE;
                            } else {
                                mBgColor = Color.BLACK;
                            }
                        } else if (nextTheme.equals(DARK)) {
                            mBgColor = Color.WHITE;
                        }
                        mKOutAnimator.start();
                    } else {
                        mKAnimator.start();
                    }
                }
            }
        }

        private Animator runningAnimator() {
            // Checks the animators in a fixed order and returns the first one running and not
            // paused, or null if none is. A paused animator still reports isRunning().
            return mKAnimator.isRunning() && !mKAnimator.isPaused() ? mKAnimator
                    : mKInAnimator.isRunning() && !mKInAnimator.isPaused() ? mKInAnimator
                    : mKOutAnimator.isRunning() && !mKOutAnimator.isPaused() ? mKOutAnimator
                    : null;
        }

        /**
         * Finds a paused animator in the same order as runningAnimator. Visibility and ambient
         * exit resume it, so an interrupted transition continues instead of restarting.
         */
        private Animator pausedAnimator() {
            return mKAnimator.isPaused() ? mKAnimator
                    : mKInAnimator.isPaused() ? mKInAnimator
                    : mKOutAnimator.isPaused() ? mKOutAnimator
                    : null;
        }

        /**
         * Refresh all resources for the specified mirror image
         * Basically select which kaleidoscope to use and set corresponding colors
         * @param kaleidoscopeId
         */
        public void refreshKaleidoscope(int kaleidoscopeId) {
            // Load Kaleidoscope Image
            int drawable = BReelWatchFaceService.this.getResources().getIdentifier("bg_" + kaleidoscopeId, "drawable", BReelWatchFaceService.this.getPackageName());
            // The resource name is built from the id, e.g. 7 becomes "bg_7", looked up with
            // getIdentifier and decoded into the first mirror canvas.
            mMirrorCanvas1.setImage(BitmapFactory.decodeResource(BReelWatchFaceService.this.getResources(), drawable));

            // Needs mNumberPaint and the screen size, which onApplyWindowInsets creates; calling
            // this earlier would find them unset.
            String theme = mConfig.getTheme(kaleidoscopeId);
            // Ambient mode overrides the theme with white lines, digits and hands plus the light
            // signature, keeping the dial bright on black.
            if(isInAmbientMode()) {
                mHourDialLinePaint.setARGB(255, 255, 255, 255);
                mMinuteDialLinePaint.setARGB(64, 255, 255, 255);
                mSecondDialLinePaint.setARGB(38, 255, 255, 255);

                mNumberPaint.setColor(Color.WHITE);

                mHandPaint.setColor(Color.WHITE);

                mSignatureBitmap = mSignatureLightBitmap;
            } else if(theme.equals(LIGHT)) {
                mNumberPaint.setColor(Color.WHITE);

                mHandPaint.setColor(Color.WHITE);

                mHourDialLinePaint.setARGB(255, 255, 255, 255);
                mMinuteDialLinePaint.setARGB(64, 255, 255, 255);
                mSecondDialLinePaint.setARGB(38, 255, 255, 255);

                mSignatureBitmap = mSignatureLightBitmap;
            } else if (theme.equals(DARK)) {
                mNumberPaint.setColor(Color.BLACK);

                mHandPaint.setColor(Color.BLACK);

                mHourDialLinePaint.setARGB(255, 38, 38, 38);
                mMinuteDialLinePaint.setARGB(64, 38, 38, 38);
                mSecondDialLinePaint.setARGB(38, 38, 38, 38);

                mSignatureBitmap = mSignatureDarkBitmap;
            }
            // The dial bitmap bakes in the line paint colors, so it is redrawn after they change.
            updateDialBitmap();

            // From images bggradient
            mStops = mConfig.getStops(kaleidoscopeId);
            mColors = mConfig.getColors(kaleidoscopeId);

            // Create gradient
            mRad = (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight) / 2;
            // For a 320 × 320 screen the radius is sqrt(204800) / 2 ≈ 226.3, centered on the
            // screen and clamped beyond the last stop.
            mGradient = new RadialGradient(mWidth / 2.0f, mHeight / 2.0f, mRad, mColors, mStops, Shader.TileMode.CLAMP);

            mPaintBgd.setShader(mGradient);

            // Save current Id
            mKaleidoscopeId = kaleidoscopeId;
        }

        /*
         * Method used to update the current time
         * @return
         */
        private Time updateTime() {
            // Debug time is the start plus elapsed realtime, e.g. a start of 20:59:00 plus 90 s of
            // uptime gives 21:00:30. The shared mTime is returned, not a copy.
            if (mUseDebugTime) {
                mDebugTimeMs = mDebugTimeStartMs + (SystemClock.elapsedRealtime() - mSystemTimeStartMs);
                mTime.set(mDebugTimeMs);
            } else {
                mTime.setToNow();
            }
            return mTime;
        }

        /**
         * 3,600,000 ms is one hour; moving the base forward shifts every later debug reading by
         * that hour.
         */
        private void advanceDebugHour() {
            mDebugTimeStartMs += 3600000;
            updateTime();
        }

        /**
         * Only size and typeface are set here; color, antialiasing and style come later from
         * refreshKaleidoscope, updateDrawSettings and the ambient handlers.
         */
        private Paint createTextPaint(int size) {
            Paint textPaint = new Paint();
            textPaint.setTextSize(size);
            textPaint.setTypeface(mNumberTypeface);
            return textPaint;
        }

        /**
         * Redraws all tick marks into mDialBitmap. Round screens use a ring just inside the edge,
         * e.g. a width of 320 gives outer 155, hour inner 145.7, minute inner 141.7 and second
         * inner 147.7. Square screens run ticks out to the corner from 144, 152 and 162 for the
         * same width.
         */
        private Bitmap updateDialBitmap() {
            float outerRadius;
            float innerHourRadius, innerMinuteRadius, innerSecondRadius;

            if(mRound) {
                outerRadius = halfWidth - 5;
                innerHourRadius = (float) (outerRadius * 0.94);
                innerMinuteRadius = innerHourRadius - 4.0f;
                innerSecondRadius = innerHourRadius + 2.0f;
            } else {
                // Ticks reach out to the distance between the center and the corner.
                outerRadius = (float) Math.sqrt(Math.pow(halfWidth, 2.0) + Math.pow(halfHeight, 2.0));
                innerHourRadius = (float) (halfWidth * 0.9);
                innerMinuteRadius = innerHourRadius + 8.0f;
                innerSecondRadius = innerHourRadius + 18.0f;
            }

            // Low-bit or burn-in ambient uses fewer ticks and no antialiasing.
            boolean inLowBitAmbient = isInAmbientMode() && (mLowBitAmbient || mBurnInProtection);

            final int numLinesInnerHour, numLinesOuterMinute, numLinesOuterSecond;
            int numLines;
            // Round low-bit ambient draws 60 inner ticks and 120 outer minute ticks, while burn-in
            // protection keeps only 12 hour ticks. Square screens keep 12 in either case.
            if (inLowBitAmbient) {
                if (mRound) {
                    numLinesInnerHour = mBurnInProtection ? 12 : 60;
                    numLinesOuterMinute = mBurnInProtection ? 0 : numLinesInnerHour * 2;
                    numLinesOuterSecond = 0;
                } else {
                    numLinesInnerHour = 12;
                    numLinesOuterMinute = 0;
                    numLinesOuterSecond = 0;
                }
            } else {
                numLinesInnerHour = 12;
                numLinesOuterMinute = 60;
                numLinesOuterSecond = 120;
            }

            // Clears the whole bitmap to transparent so ticks from a previous theme or mode do not
            // remain.
            mDialCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            float innerTickAngleInc;
            // The loop runs only for a positive count, so the zero-count guard above only keeps
            // the increment defined.
            numLines = numLinesInnerHour;
            if (numLines > 0) {
                innerTickAngleInc = 360.0f / numLines;
            } else {
                innerTickAngleInc = 0;
            }
            for (int i = 0; i < numLines; i++) {
                float x1, y1, x2, y2;
                float angle = innerTickAngleInc * i;

                x1 = Utils.getPolarX(halfWidth, angle, innerHourRadius);
                y1 = Utils.getPolarY(halfHeight, angle, innerHourRadius);

                x2 = Utils.getPolarX(halfWidth, angle, outerRadius);
                y2 = Utils.getPolarY(halfHeight, angle, outerRadius);

                mDialCanvas.drawLine(x1, y1, x2, y2, mHourDialLinePaint);
            }


            int linesPerMinuteSeg ;
            if (numLinesOuterMinute > 0) {
                // In normal mode 60 / 12 = 5, so every fifth minute tick, where an hour tick
                // already lies, is skipped; round low-bit ambient gives 120 / 60 = 2.
                linesPerMinuteSeg = numLinesOuterMinute / numLinesInnerHour;
            } else {
                linesPerMinuteSeg =  0;
            }

            float outerTickAngleInc;
            numLines = numLinesOuterMinute;
            if (numLines > 0) {
                outerTickAngleInc = 360.0f / numLines;
            } else {
                outerTickAngleInc = 0;
            }
            for (int i = 0; i < numLines; i++) {
                float x1;
                float y1;
                float x2;
                float y2;

                float angle = outerTickAngleInc * i;

                x1 = Utils.getPolarX(halfWidth, angle, innerMinuteRadius);
                y1 = Utils.getPolarY(halfHeight, angle, innerMinuteRadius);

                x2 = Utils.getPolarX(halfWidth, angle, outerRadius);
                y2 = Utils.getPolarY(halfHeight, angle, outerRadius);

                // The loop runs only when numLinesOuterMinute is positive, and then this divisor
                // is at least 2, so the modulo never divides by zero.
                if (i % linesPerMinuteSeg != 0) {
                    mDialCanvas.drawLine(x1, y1, x2, y2, mMinuteDialLinePaint);
                }
            }


            int linesPerSecondSeg;
            if (numLinesOuterMinute > 0) {
                // Normal mode gives 120 / 60 = 2, so only odd second ticks are drawn, halfway
                // between minute ticks. This loop runs only in that case, so the divisor is
                // non-zero.
                linesPerSecondSeg = numLinesOuterSecond / numLinesOuterMinute;
            } else {
                linesPerSecondSeg = 0;
            }

            numLines = numLinesOuterSecond;
            if (numLines > 0) {
                outerTickAngleInc = 360.0f / numLines;
            } else {
                outerTickAngleInc = 0;
            }
            for (int i = 0; i < numLines; i++) {
                float x1, y1, x2, y2;
                float angle = outerTickAngleInc * i;

                x1 = Utils.getPolarX(halfWidth, angle, innerSecondRadius);
                y1 = Utils.getPolarY(halfHeight, angle, innerSecondRadius);

                x2 = Utils.getPolarX(halfWidth, angle, outerRadius);
                y2 = Utils.getPolarY(halfHeight, angle, outerRadius);

                if (i % linesPerSecondSeg != 0) {
                    mDialCanvas.drawLine(x1, y1, x2, y2, mSecondDialLinePaint);
                }
            }

            // Returns the shared field; the callers here ignore the result and rely on the side
            // effect.
            return mDialBitmap;
        }


        /**
         * Maps 0 to 12, 13 to 1 and 12 to 12; no leading zero is added for 12-hour display.
         */
        private int convertTo12Hour(int hour24) {
            int hour = hour24 % TWELVE;
            if (hour == 0) {
                hour = TWELVE;
            }
            return hour;
        }

        /**
         * Pads to two digits, e.g. 5 becomes "05".
         */
        private String formatTwoDigitNumber(int hour) {
            return String.format("%02d", hour);
        }


        /**
         * Fraction 0 gives the Start pose and 1 the End pose. Mirror 1 gets its rotation and X
         * offset, mirror 2 only its rotation, and the matrix takes the overall rotation about the
         * center.
         */
        private void updateKaleidoscopeByValue(float value) {
            mKRotation = Utils.lerp(mKRotationStart, mKRotationEnd, value);
            mKMirror1Rotation = Utils.lerp(mKMirror1RotationStart, mKMirror1RotationEnd, value);
            mKMirror2Rotation = Utils.lerp(mKMirror2RotationStart, mKMirror2RotationEnd, value);
            mKMirror1OffsetX = Utils.lerp(mKMirror1OffsetXStart, mKMirror1OffsetXEnd, value);
            mKMirror1OffsetY = Utils.lerp(mKMirror1OffsetYStart, mKMirror1OffsetYEnd, value);

            mMirrorCanvas1.updateMirror(mKMirror1Rotation, mKMirror1OffsetX);
            mMirrorCanvas2.updateMirror(mKMirror2Rotation, 0);
            mMirrorMatrix.setRotate(mKRotation, halfWidth, halfHeight);
        }

        /**
         * Alpha rises from 0 to 1 and the zoom settles from 1.25 to 1, e.g. 0.5 gives alpha 0.5
         * and scale 1.125. The pose is driven by 1 - value, so it moves from End back to Start.
         */
        private void onKInAnimationUpdate(float value) {
            mKFadeAlpha = value;
            mKScale = Utils.lerp(1.25f, 1.0f, value);
            updateKaleidoscopeByValue(1 - value);
            invalidate();
        }

        /**
         * Fades to 0 and shrinks to 0.95 while leaving the pose untouched; the image swap happens
         * when this ends.
         */
        private void onKOutAnimationUpdate(float value) {
            mKFadeAlpha = 1 - value;
            mKScale = Utils.lerp(1.0f, 0.95f, value);
            invalidate();
        }

        /**
         * Full opacity and no zoom; only the pose moves.
         */
        private void onKAnimationUpdate(float value) {
            mKFadeAlpha = 1.0f;
            mKScale = 1.0f;
            updateKaleidoscopeByValue(value);
            invalidate();
        }

        /**
         * Set AntiAlias and Colors of the draw objects
         */
        private void updateDrawSettings() {
            // Antialiasing is turned off only in ambient mode on low-bit or burn-in screens, and
            // the same flag is applied to every paint.
            boolean antiAlias = !(isInAmbientMode() && (mLowBitAmbient || mBurnInProtection));
            mNumberPaint.setAntiAlias(antiAlias);
            mHourDialLinePaint.setAntiAlias(antiAlias);
            mMinuteDialLinePaint.setAntiAlias(antiAlias);
            mSecondDialLinePaint.setAntiAlias(antiAlias);
            mHandPaint.setAntiAlias(antiAlias);

            mSignaturePaint.setAntiAlias(antiAlias);

            // The theme comes from the image currently loaded, not from the hour, so manual
            // selections keep their own colors.
            String theme = mConfig.getTheme(mKaleidoscopeId);
            if(isInAmbientMode()) {
                mHourDialLinePaint.setARGB(255, 255, 255, 255);
                mMinuteDialLinePaint.setARGB(64, 255, 255, 255);
                mSecondDialLinePaint.setARGB(38, 255, 255, 255);

                mNumberPaint.setColor(Color.WHITE);

                mHandPaint.setColor(Color.WHITE);

                mSignatureBitmap = mSignatureLightBitmap;

                updateDialBitmap();
            } else if(theme.equals(LIGHT)) {
                mNumberPaint.setColor(Color.WHITE);

                mHandPaint.setColor(Color.WHITE);

                mHourDialLinePaint.setARGB(255, 255, 255, 255);
                mMinuteDialLinePaint.setARGB(64, 255, 255, 255);
                mSecondDialLinePaint.setARGB(38, 255, 255, 255);

                mSignatureBitmap = mSignatureLightBitmap;

                updateDialBitmap();
            } else if (theme.equals(DARK)) {
                mNumberPaint.setColor(Color.BLACK);

                mHandPaint.setColor(Color.BLACK);

                mHourDialLinePaint.setARGB(255, 38, 38, 38);
                mMinuteDialLinePaint.setARGB(64, 38, 38, 38);
                mSecondDialLinePaint.setARGB(38, 38, 38, 38);

                mSignatureBitmap = mSignatureDarkBitmap;

                updateDialBitmap();
            }

            // Ambient mode draws the background and mirror in grayscale and dims the mirror to
            // 60%; interactive mode clears the filter and uses full alpha.
            if(isInAmbientMode()) {
                mMirrorPaint.setColorFilter(mGrayScaleFilter);
                mPaintBgd.setColorFilter(mGrayScaleFilter);
                mKAlpha = 0.6f;
            } else {
                mMirrorPaint.setColorFilter(null);
                mPaintBgd.setColorFilter(null);
                mKAlpha = 1.0f;
            }
        }

        @Override
        public void onDestroy() {
            // Stops the redraw loop so no queued frame runs against a destroyed engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // Both flags default to false when the device does not report them.
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: burn-in protection = " + mBurnInProtection
                        + ", low-bit ambient = " + mLowBitAmbient);
            }

            // Burn-in protection in ambient mode draws hands and digits as outlines instead of
            // filled shapes.
            if (isInAmbientMode() && mBurnInProtection) {
                mHandPaint.setStyle(Paint.Style.STROKE);
                mNumberPaint.setStyle(Paint.Style.STROKE);
            } else {
                mHandPaint.setStyle(Paint.Style.FILL);
                mNumberPaint.setStyle(Paint.Style.FILL);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode the 33 ms loop is stopped, so this per-minute tick is what redraws
            // the face.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }

            // Acts only on a real change, so repeated calls with the same state do nothing.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (isInAmbientMode()) {
                    // Entering ambient mode saves the hand color, forces it to white, cancels
                    // pending transitions, freezes any running animator and stops the frame loop.
                    mHandPaintPrevColor = mHandPaint.getColor();
                    mHandPaint.setColor(Color.WHITE);

                    mAnimationHandler.removeCallbacks(animationDelayRunnable);
                    Animator runningAnimator = runningAnimator();
                    if(runningAnimator != null) {
                        runningAnimator.pause();
                    }

                    if (mBurnInProtection) {
                        mHandPaint.setStyle(Paint.Style.STROKE);
                        mNumberPaint.setStyle(Paint.Style.STROKE);
                    } else {
                        mHandPaint.setStyle(Paint.Style.FILL);
                        mNumberPaint.setStyle(Paint.Style.FILL);
                    }

                    mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
                } else {
                    // Leaving ambient mode resumes a frozen animator if there is one. Otherwise it
                    // schedules the delayed transition so an hour change missed in ambient is
                    // caught, then restarts the frame loop.
                    mHandPaint.setColor(mHandPaintPrevColor);
                    mHandPaint.setStyle(Paint.Style.FILL);
                    mNumberPaint.setStyle(Paint.Style.FILL);

                    Animator pausedAnimator = pausedAnimator();
                    if(pausedAnimator != null) {
                        pausedAnimator.resume();
                    } else {
                        mAnimationHandler.postDelayed(animationDelayRunnable, mAnimationDelay);
                    }
                    mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
                }

                // Paints, filters and the dial depend on the ambient state, so they are rebuilt
                // before the redraw.
                updateDrawSettings();
                updateDialBitmap();

                invalidate();
            }
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                // Only logs; the superclass does the handling.
                Log.d(TAG, "onInterruptionFilterChanged: " + interruptionFilter);
            }
            super.onInterruptionFilterChanged(interruptionFilter);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Refreshes mTime at each frame, so every draw uses the current time.
            updateTime();

            // Interactive auto mode with no running animation: an hour change, e.g. mHour 13 at
            // 14:00, posts the transition 500 ms later.
            if (!isInAmbientMode() && mAutoMode) {
                Animator runningAnimator = runningAnimator();
                if (mHour != mTime.hour && runningAnimator == null) {
                    mAnimationHandler.postDelayed(animationDelayRunnable, mAnimationDelay);
                }
            }

            // Debug loop: each idle frame advances an hour and starts the next transition, cycling
            // through the images.
            if (mLoopTransition && mUseDebugTime && runningAnimator() == null) {
                advanceDebugHour();
                setKaleidoscope(-1);
            }

            // Ambient mode replaces the gradient with plain black.
            if(isInAmbientMode()) {
                canvas.drawColor(Color.BLACK);
            } else {
                canvas.drawPaint(mPaintBgd);
            }

            // Rotation and combined scale are applied about the screen center only for the mirror
            // bitmap; restore keeps the dial and hands unrotated.
            canvas.save();
            canvas.rotate(mKRotation, halfWidth, halfHeight);
            canvas.scale(mKScale * mKBaseScale, mKScale *mKBaseScale, halfWidth, halfHeight);
            // The mirror is skipped on low-bit or burn-in ambient screens, leaving only black, the
            // dial and the hands.
            if (!(isInAmbientMode() && (mLowBitAmbient || mBurnInProtection))) {
                mMirrorPaint.setAlpha(Math.round((mKAlpha * mKFadeAlpha) * 255));
                canvas.drawBitmap(mMirrorCanvas2.bitmap(), 0, 0, mMirrorPaint);
            }
            canvas.restore();

            // Draw Signature
            float signatureX = (mWidth - mSignatureBitmap.getWidth() - (0.0f * (mWidth/320.0f)))/2.0f;
            float signatureY = (mHeight /2.0f) + (68.0f * (mHeight /320.0f));
            canvas.drawBitmap(mSignatureBitmap, signatureX, signatureY, mSignaturePaint);

            // Draw Dial Bitmap
            canvas.drawBitmap(mDialBitmap, 0, 0, null);

            if (mWatchType.equals(DIGITAL)) {
                int hour;
                // Draw the hours.
                if(mHourFormat == TWELVE) {
                    hour = convertTo12Hour(mTime.hour);
                } else {
                    hour = mTime.hour;
                }

                String hourString;
                if(mHourFormat == TWELVE) {
                    hourString = Integer.toString(hour);
                } else {
                    hourString = formatTwoDigitNumber(hour);
                }

                // Interactive mode blinks the colon, showing it on even seconds and a space on odd
                // ones; ambient mode always shows it.
                boolean shouldDrawColons = (mTime.second % 2 == 0);
                String separator = shouldDrawColons || isInAmbientMode() ? ":" : " ";
                String minuteString = formatTwoDigitNumber(mTime.minute);
                String timeString = hourString + separator + minuteString;
                // Centers the string horizontally; the baseline sits 30 px below center.
                float x = halfWidth - mNumberPaint.measureText(timeString)/2.0f;
                float y = halfHeight + 30;
                canvas.drawText(timeString, x, y, mNumberPaint);
            } else if(mWatchType.equals(ANALOG)) {
                // compute rotation angles
                float secondsMillis = System.currentTimeMillis() % 60000;
                float seconds = secondsMillis / 1000;
                float secondsAngle = (seconds / 60.0f) * 360.0f;

                // Adds the seconds as a fraction of a minute, e.g. 10:30:30 gives 30.5 minutes and
                // 183°.
                float minutes = mTime.second;
                minutes = map(minutes, 0, 60, 0, 1f);
                minutes+= mTime.minute;
                float minutesAngle = (minutes / 60.0f) * 360.0f;

                // Adds the minutes as a fraction of an hour and wraps at 12, e.g. 14:30 gives 14.5
                // % 12 = 2.5, then 150 / 720 × 360 = 75°.
                float hours = mTime.minute;
                hours = map(hours, 0, 60, 0, 1f);
                hours+= mTime.hour;
                float hoursAngle = (hours % TWELVE) * 60.0f;
                hoursAngle = hoursAngle / (TWELVE * 60);
                hoursAngle *= 360;

                canvas.save();
                // Moves the origin to the center, where the pre-translated hand paths have their
                // pivot.
                canvas.translate(halfWidth, halfHeight);

                // Draw Seconds Hand
                if(!isInAmbientMode()) {
                   canvas.save();
                   canvas.rotate(secondsAngle);
                   canvas.drawPath(mSecondsHandPath, mHandPaint);
                   canvas.restore();
                }

                // Draw Minutes Hand
                canvas.save();
                canvas.rotate(minutesAngle);
                canvas.drawPath(mMinuteHandPath, mHandPaint);
                canvas.restore();

                // Draw Hours Hand
                canvas.save();
                canvas.rotate(hoursAngle);
                canvas.drawPath(mHourHandPath, mHandPaint);
                canvas.restore();

                canvas.restore();
            }
        }

        /**
         * Linear rescale, e.g. map(30, 0, 60, 0, 1) gives 0.5. Equal minLeft and maxLeft would
         * divide by zero, but callers here always pass 0 and 60.
         */
        private float map(float value, float minLeft, float maxLeft, float minRight, float maxRight) {
            // Scale left range into [0.0 - 1.0]
            value = (value - minLeft) / (maxLeft - minLeft);

            // Scale normalized value to the right range
            return (value * (maxRight - minRight)) + minRight;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // Connecting leads to onConnected, which adds the data listener and loads the
                // stored config.
                mGoogleApiClient.connect();

                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());

                // Resumes an interrupted transition, or else schedules a transition so the image
                // catches up with the current hour.
                Animator pausedAnimator = pausedAnimator();
                if (pausedAnimator != null) {
                    pausedAnimator.resume();
                } else {
                    mAnimationHandler.postDelayed(animationDelayRunnable, mAnimationDelay);
                }

                updateDrawSettings();
                updateDialBitmap();

                invalidate();
            } else {
                unregisterReceiver();

                // The listener is removed only while connected, since it was added only on
                // connection.
                if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }
            // Starts or stops the frame loop for the new visibility.
            updateTimer();
        }

        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Removing first ensures at most one message chain is running.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        private void registerReceiver() {
            // The flag prevents double registration and unregistering a receiver that is not
            // registered, which the platform rejects.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            BReelWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            BReelWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            }
            super.onApplyWindowInsets(insets);

            // Saves the screen shape and insets, then builds everything sized to the canvas, so
            // onSurfaceChanged must already have set mCanvasRect.
            mRound = insets.isRound();
            mInsets.set(insets.getStableInsetLeft(), insets.getSystemWindowInsetTop()
                    , insets.getStableInsetRight(), insets.getStableInsetBottom());


            // Round screens shrink the mirror slightly more so its edges stay inside the circle.
            mKBaseScale = mRound ? 0.90f : 0.94f;

            mWidth = mCanvasRect.width();
            mHeight = mCanvasRect.height();
            halfWidth = mWidth / 2;
            halfHeight = mHeight / 2;

            mNumberPaint = createTextPaint(74);

            mDialBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mDialCanvas = new Canvas(mDialBitmap);

            // Load Kaleidoscope Image
            int drawable = BReelWatchFaceService.this.getResources().getIdentifier("bg_0", "drawable", BReelWatchFaceService.this.getPackageName());
            // Both mirrors are first built from "bg_0". refreshKaleidoscope then loads the current
            // hour's image into the first, and onKAnimationUpdate(0) applies the Start pose.
            mMirrorCanvas1 = new MirrorCanvas(BitmapFactory.decodeResource(BReelWatchFaceService.this.getResources(), drawable), mWidth, mHeight);
            mMirrorCanvas2 = new MirrorCanvas(mMirrorCanvas1.bitmap(), mWidth, mHeight);

            refreshKaleidoscope(mHour);
            updateDrawSettings();
            updateDialBitmap();
            onKAnimationUpdate(0);
        }

        /**
         * Recognizes only BACKGROUND_COLOR and just logs it; it returns true for that key and
         * false for any other.
         */
        private boolean updateUiForKey(String configKey, int color) {

            boolean uiUpdated = false;
            if (configKey.equals("BACKGROUND_COLOR")) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "NEW BACKGROUND COLOR: " + color);
                }
                uiUpdated = true;
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.w(TAG, "Ignoring unknown config key: " + configKey);
                }
            }
            return uiUpdated;
        }

        /*
         * GOOGLE API
         */
        @Override // GoogleApiClient.ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + connectionHint);
            }
            // The listener is added only after connecting; onVisibilityChanged removes it when the
            // face is hidden.
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            updateConfigDataItemAndUiOnStartup();
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            // Only logs; the client is not reconnected here.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + cause);
            }
        }

        @Override  // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(ConnectionResult result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + result);
            }
        }

        // Fetches config DataItem KeyValue pairs from configuration data and
        //     updates watch face local config data and the UI.
        private void updateConfigDataItemAndUiOnStartup() {
            // Reads the stored config, fills in defaults, writes the completed map back, and
            // applies it to the face.
            BReelWatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                    new BReelWatchFaceUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            // If the DataItem hasn't been created yet or some keys are missing,
                            // use the default values.
                            setDefaultValuesForMissingConfigKeys(startupConfig);
                            BReelWatchFaceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);

                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }


        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            // "false" selects 12-hour digits and "false" analog hands, "true" turns auto mode on,
            // and "0" is the default image id.
            addStringKeyIfMissing(config, "HOUR_FORMAT_TYPE", "false");
            addStringKeyIfMissing(config, "WATCHFACE_TYPE", "false");
            addStringKeyIfMissing(config, "AUTO_MODE_SWTICH", "true");
            addStringKeyIfMissing(config, "IMAGE_UPDATE", "0");

        }


        private void addStringKeyIfMissing(DataMap config, String key, String value) {
            // Only fills gaps; values already present are kept.
            if (!config.containsKey(key)) {
                config.putString(key, value);
            }
        }

        @Override  // DataApi.DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {
                    // Only changed items at the config path are applied; the buffer is closed in
                    // finally even if applying a map throws.
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }

                    DataItem dataItem = dataEvent.getDataItem();
                    if (!dataItem.getUri().getPath().equals("/watch_face_config/breel")) {
                        continue;
                    }

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Config DataItem updated:" + config);
                    }
                    updateUiForConfigDataMap(config);
                }
            } finally {
                dataEvents.close();
            }
        }

        private void runOnUiThread(Runnable runnable) {
            // Posts the runnable to the handler created in onCreate, so kaleidoscope changes run
            // on that handler's looper.
            uiHandler.post(runnable);
        }

        // Updates UI with values stored in the DataMap
        private void updateUiForConfigDataMap(final DataMap config) {
            boolean uiUpdated = false;
            // Applies each key in the map's key order. If any key was recognized, the face redraws
            // once and the whole map is sent to connected nodes in serialized form.
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                if(updateUiForKey(configKey, config)) {
                    uiUpdated = true;
                }
            }
            if (uiUpdated) {
                invalidate();
                sendMessage("WEARABLE_SETTINGS_CHANGE", config.toByteArray());
            }
        }


        // Updates the UI according to the given {@code configKey}. Does nothing if
        //     {@code configKey} isn't recognized.
        // @return whether UI has been updated
        private boolean updateUiForKey(String configKey, final DataMap config) {
            boolean uiUpdated = false;
            // Sets the mode at once, but the kaleidoscope change runs later on the UI handler and
            // re-checks the flag. In auto mode it targets the current hour, which does nothing if
            // that image is already loaded.
            if (configKey.equals("AUTO_MODE_SWTICH")) {
                String autoModeString = config.getString(configKey);
                boolean isChecked = Boolean.parseBoolean(autoModeString);

                mAutoMode = isChecked;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAutoMode) {
                            setKaleidoscope(mTime.hour);
                        }
                    }
                });
                uiUpdated = true;
            } else if (configKey.equals("HOUR_FORMAT_TYPE")) {
                String twentyFourSwitchString = config.getString(configKey);
                // A missing value counts as "false", which selects 12-hour digits.
                if(twentyFourSwitchString == null) {
                    twentyFourSwitchString = "false";
                }
                Boolean twentyFourBool = Boolean.valueOf(twentyFourSwitchString);

                if(twentyFourBool) {
                    setHourFormat(TWENTY_FOUR);
                } else {
                    setHourFormat(TWELVE);
                }
                uiUpdated = true;
            } else if (configKey.equals("WATCHFACE_TYPE")) {
                String watchFaceString = config.getString(configKey);
                // A missing value counts as "false", which selects analog hands.
                if(watchFaceString == null) {
                    watchFaceString = "false";
                }
                Boolean watchFaceBool = Boolean.valueOf(watchFaceString);
                if(watchFaceBool) {
                    setWatchType(DIGITAL);
                } else {
                    setWatchType(ANALOG);
                }
                uiUpdated = true;
            } else if (configKey.equals("IMAGE_UPDATE")) {

                // Ignored and not counted in auto mode. mAutoMode is read when this key is
                // reached, so the result depends on whether AUTO_MODE_SWTICH was applied earlier
                // in the same pass.
                if(!mAutoMode) {
                    String imageChangeString = config.getString(configKey);
                    // Integer.parseInt throws NumberFormatException on a non-numeric value.
                    final int imageValue = Integer.parseInt(imageChangeString);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-checks at run time, since auto mode or the loaded image may have
                            // changed since posting.
                            if (!mAutoMode && imageValue >= 0 && imageValue != mKaleidoscopeId) {
                                setKaleidoscope(imageValue);
                            }
                        }
                    });

                    uiUpdated = true;

                }
            }
            return uiUpdated;
        }


        /**
         * Asynchronous: fetches the connected nodes, then sends the same path and bytes to each of
         * them; the send results are ignored.
         */
        private void sendMessage(final String message, final byte[] bytes) {
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                    final List<Node> nodes = getConnectedNodesResult.getNodes();
                    for (final Node node : nodes) {
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), message, bytes).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                            @Override
                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {

                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public Engine onCreateEngine() {
        // Each call returns a fresh engine with its own animators, paints and API client.
        return new Engine();
    }
}
