package wearable.android.breel.com.kaleidoscope.config;

/**
 * Callback fired on each scroll change of ScrollViewExt, saying whether the view is at its top and
 * whether it is at its bottom.
 */
public interface ScrollViewListener {
    void onScrollChanged(boolean reachedTop, boolean reachedBottom);
}
