/*
 * A vertical ScrollView that pages through full-screen items. Its last child is cast to a
 * LinearLayout whose children are cast to RelativeLayouts, and each of those is sized to the view
 * in onMeasure and again when window insets arrive. Touch events go through a GestureDetector: a
 * qualifying fling moves mActiveFeature by one page, and otherwise lifting the finger snaps to the
 * nearest page. Both paths scroll to mActiveFeature times a page height that includes the top and
 * bottom insets. onScrollChanged tells the listener whether the top or bottom has been reached,
 * and optional arrow views get padding derived from the insets.
 */
package wearable.android.breel.com.kaleidoscope.config;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * Custom ScrollView to support snap scrolling.
 */
public class ScrollViewExt extends ScrollView {

    /**
     * This is optional; while it is null, scroll changes are not reported.
     */
    private ScrollViewListener scrollViewListener = null;
    private GestureDetector mGestureDetector;
    /**
     * Index of the page last snapped to. It is shared by the release snap and the fling handler,
     * so a fling steps relative to that page.
     */
    private int mActiveFeature;

    /**
     * Used both as the minimum fling distance in pixels and as the amount subtracted from the
     * insets when padding the arrows.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 30;

    private LinearLayout mItems;

    /**
     * Starts at zero so that page height and arrow padding work before onApplyWindowInsets has
     * run.
     */
    private Rect mInsets = new Rect(0, 0, 0, 0);

    public ScrollViewExt(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }
    public ScrollViewExt(Context context) {
        super(context);

        init(context);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mItems = (LinearLayout)getChildAt(getChildCount() - 1);
        for (int i=0; i<mItems.getChildCount(); i++) {
            RelativeLayout item = ((RelativeLayout)mItems.getChildAt(i));
            // Each item gets the full size from the incoming specs, so on a 320x320 screen every
            // page is 320x320 and one scroll page equals one item.
            item.setLayoutParams(new LinearLayout.LayoutParams(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)));
            item.measure(widthMeasureSpec, heightMeasureSpec);
        }

        setInsetsToArrows();
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {

        // Stored so that paging and the bottom check can account for the system insets.
        mInsets = new Rect(insets.getSystemWindowInsetLeft(),
                           insets.getSystemWindowInsetTop(),
                           insets.getSystemWindowInsetRight(),
                           insets.getSystemWindowInsetBottom());

        if (mItems != null) {
            for (int i=0; i<mItems.getChildCount(); i++) {
                RelativeLayout item = ((RelativeLayout)mItems.getChildAt(i));
                // Items are resized to the size already measured, using EXACTLY specs; before the
                // first onMeasure mItems is null and this loop is skipped.
                item.setLayoutParams(new LinearLayout.LayoutParams(getMeasuredWidth(), getMeasuredHeight()));
                item.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }

        setInsetsToArrows();

        return super.onApplyWindowInsets(insets);
    }

    private void setInsetsToArrows() {
        // Padding is the inset minus 5 pixels and never negative: a top inset of 20 gives 15, and
        // an inset of 3 gives 0.
        if (mArrowTop != null) mArrowTop.setPadding(0, Math.max(mInsets.top-SWIPE_MIN_DISTANCE, 0), 0, 0);
        if (mArrowBottom != null) mArrowBottom.setPadding(0, 0, 0, Math.max(mInsets.bottom-SWIPE_MIN_DISTANCE, 0));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        super.onScrollChanged(l, t, oldl, oldt);

        if(scrollViewListener != null) {
            View view = getChildAt(getChildCount()-1);
            // The bottom counts as reached when the content bottom, less the bottom inset, is at
            // or above height plus scroll offset; content ending at 960 with height 320 and
            // scrollY 640 gives 0, so it is reached.
            boolean reachedBottom = view.getBottom() - mInsets.bottom - (getHeight() + getScrollY()) <= 0;
            boolean reachedTop = getScrollY() == 0;
            scrollViewListener.onScrollChanged(reachedTop, reachedBottom);
        }
    }

    private void init(Context context){
        mGestureDetector = new GestureDetector(context, new PageFlingListener());
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A fling handled by the detector consumes the event and skips the snap below.
                if (mGestureDetector.onTouchEvent(event)) {
                    //Do nothing
                    return true;
                }
                else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    int scrollY = getScrollY();
                    int featureHeight = v.getMeasuredHeight() + mInsets.top + mInsets.bottom;
                    // Rounds to the nearest page: with a page height of 320 and scrollY 500, (500
                    // + 160) / 320 is 2 in integer division, so the view scrolls to 640.
                    mActiveFeature = ((scrollY + (featureHeight / 2)) / featureHeight);
                    int scrollTo = mActiveFeature * featureHeight;
                    smoothScrollTo(0, scrollTo);
                    return true;
                }
                else{
                    return false;
                }
            }
        });
    }


    class PageFlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                int featureHeight;

                //SWIPE UP
                if (e1 != null && e2 != null && (e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    featureHeight = getMeasuredHeight() + mInsets.top + mInsets.bottom;
                    // Clamps to the last index, so with 3 items the index stops at 2.
                    mActiveFeature = (mActiveFeature < (mItems.getChildCount() - 1)) ? mActiveFeature + 1 : mItems.getChildCount() -1;
                    smoothScrollTo(0, mActiveFeature*featureHeight);
                    return true;
                }
                //SWIPE DOWN
                else if (e1 != null && e2 != null && (e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    featureHeight = getMeasuredHeight() + mInsets.top + mInsets.bottom;
                    // Stays at 0 when already on the first page.
                    mActiveFeature = (mActiveFeature > 0) ? (mActiveFeature - 1): 0;
                    smoothScrollTo(0, mActiveFeature*featureHeight);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any exception is logged and the fling is reported as unhandled, so the release
                // snap in the touch listener runs instead.
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }

    private ImageView mArrowTop;
    private ImageView mArrowBottom;

    /**
     * Setting an arrow applies the current inset padding at once instead of waiting for the next
     * measure or insets pass.
     */
    public void setArrowTop(ImageView arrow) {
        mArrowTop = arrow;
        setInsetsToArrows();
    }

    public void setArrowBottom(ImageView arrow) {
        mArrowBottom = arrow;
        setInsetsToArrows();
    }
}
