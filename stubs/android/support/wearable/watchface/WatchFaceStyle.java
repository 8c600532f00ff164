/*
 * Stand-in for the watch's watch-face host (android.support.wearable.watchface): the style that a
 * watch face asks the host's system UI for. It only holds the values given to its builder.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private int mCardPeekMode;
    private int mBackgroundVisibility;
    private int mStatusBarGravity;
    private int mHotwordIndicatorGravity;
    private int mViewProtection;
    private boolean mShowSystemUiTime = true;

    public static class Builder {
        private final WatchFaceStyle mStyle = new WatchFaceStyle();

        /**
         * This stub ignores the service, whereas the library's builder takes the watch face's
         * component from it.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            mStyle.mCardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mStyle.mBackgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            mStyle.mStatusBarGravity = statusBarGravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int hotwordIndicatorGravity) {
            mStyle.mHotwordIndicatorGravity = hotwordIndicatorGravity;
            return this;
        }

        public Builder setViewProtection(int viewProtection) {
            mStyle.mViewProtection = viewProtection;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mStyle.mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        /**
         * Here every call returns the same object, so later setters still change it; the library
         * builds a new style.
         */
        public WatchFaceStyle build() {
            return mStyle;
        }
    }
}
