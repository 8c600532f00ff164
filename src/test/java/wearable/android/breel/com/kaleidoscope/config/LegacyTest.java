/*
 * Exercises Kaleidoscope and ScrollViewExt under Robolectric. One test checks that the
 * kaleidoscope's bitmap is mirror-symmetric about an axis that turns by its rotation on each draw.
 * The others check that a one-page-high ScrollViewExt snaps to pages, moves one page per fling,
 * stops at the ends, tells its listener whether it sits at the top or bottom, and pads its arrows
 * from the window insets. The scroll tests share the fields that showPages sets up, and touch,
 * fling and settle drive the view by advancing the main looper through WatchHost.run.
 */
package wearable.android.breel.com.kaleidoscope.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wearable.android.breel.com.kaleidoscope.Kaleidoscope;
import wearable.android.breel.com.kaleidoscope.WatchHost;

/** The classes from another version that nothing in the program calls: Kaleidoscope and ScrollViewExt. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {

    /** The share of pixels in the central disc equal to their mirror image across the line through
     *  the centre that is turned by this many degrees from the vertical. */
    static double symmetry(Bitmap bitmap, double degrees) {
        // n is the unit normal of the mirror line, so at 0 degrees n is (1, 0) and the line is the
        // vertical one through the centre.
        double a = Math.toRadians(degrees);
        double nx = Math.cos(a);
        double ny = Math.sin(a);
        int c = bitmap.getWidth() / 2;
        int same = 0;
        int all = 0;
        // Every third pixel is sampled. Staying inside a disc of radius c - 6 keeps each
        // reflection in the bitmap: for 200 px, c is 100 and both points lie between 5 and 195. A
        // bitmap narrower than about 12 px samples nothing, and the result is NaN.
        for (int y = -c + 4; y < c - 4; y += 3) {
            for (int x = -c + 4; x < c - 4; x += 3) {
                if (x * x + y * y > (c - 6) * (c - 6)) {
                    continue;
                }
                double d = x * nx + y * ny;
                // Reflection subtracts twice the distance along n. At 0 degrees, x 10 and y 5 give
                // d 10, so the mirror point is (-10, 5).
                int mx = (int) Math.round(x - 2 * d * nx);
                int my = (int) Math.round(y - 2 * d * ny);
                all++;
                same += bitmap.getPixel(c + x, c + y) == bitmap.getPixel(c + mx, c + my) ? 1 : 0;
            }
        }
        return (double) same / all;
    }

    @Test
    public void kaleidoscopeMirrorsTheImageTurningByItsRotationEachDraw() {
        Kaleidoscope kaleidoscope = new Kaleidoscope(RuntimeEnvironment.getApplication(), 200, 200);
        kaleidoscope.setRotation(20);
        for (int draw = 1; draw <= 3; draw++) {
            kaleidoscope.draw(new Canvas());
            // After draw n, the image must be symmetric about 20n degrees but not about the axis
            // of the draw before. This shows that the rotation adds up on each draw rather than
            // being set once.
            assertTrue(symmetry(kaleidoscope.getBitmap(), 20 * draw) > 0.85);
            assertTrue(symmetry(kaleidoscope.getBitmap(), 20 * draw - 20) < 0.75);
        }
    }

    private ScrollViewExt scrollView;
    private LinearLayout pages;
    private final List<String> heard = new ArrayList<>();
    private long downTime;

    /** A 320 px high ScrollViewExt on screen, holding a LinearLayout of three pages. */
    private void showPages() {
        // A started activity is needed so that setContentView attaches the scroll view to a window
        // that lays it out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        scrollView = new ScrollViewExt(activity);
        pages = new LinearLayout(activity);
        pages.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 3; i++) {
            pages.addView(new RelativeLayout(activity));
        }
        scrollView.addView(pages);
        scrollView.setScrollViewListener((top, bottom) -> heard.add(top + "/" + bottom));
        activity.setContentView(scrollView, new ViewGroup.LayoutParams(320, 320));
        // Lets layout pass so that the pages and the scroll range have sizes before any scrolling.
        WatchHost.run(100);
    }

    private void touch(int action, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Every event in one gesture carries the down time of its ACTION_DOWN, as real touch
            // streams do.
            downTime = SystemClock.uptimeMillis();
        }
        scrollView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 160, y, 0));
        WatchHost.run(10);
    }

    /** Lets a smooth scroll run its frames, as the screen's redraws would. */
    private void settle() {
        for (int frame = 0; frame < 60; frame++) {
            WatchHost.run(16);
            // Robolectric draws nothing, so computeScroll is called by hand once per 16 ms step,
            // about 960 ms in all.
            scrollView.computeScroll();
        }
    }

    /** A quick swipe; up goes to the next page. */
    private void fling(boolean up) {
        // The finger travels 200 px in two 10 ms steps, fast enough to count as a fling. Moving up
        // scrolls the content down, to the next page.
        touch(MotionEvent.ACTION_DOWN, up ? 250 : 50);
        touch(MotionEvent.ACTION_MOVE, 150);
        touch(MotionEvent.ACTION_UP, up ? 50 : 250);
        settle();
    }

    @Test
    public void scrollViewSnapsStepsPagesAndTellsTheListener() {
        showPages();
        assertEquals(320, pages.getChildAt(2).getLayoutParams().width);
        assertEquals(320, pages.getChildAt(2).getLayoutParams().height);
        // 170 is past the middle of the first page, which ends at 160, so the tap and release with
        // no movement snap forward to page one at 320.
        scrollView.scrollTo(0, 170);
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        settle();
        assertEquals(320, scrollView.getScrollY());

        fling(true);
        assertEquals(640, scrollView.getScrollY());
        // At the last page the listener hears top false and bottom true.
        assertEquals("false/true", heard.get(heard.size() - 1));
        fling(false);
        fling(false);
        assertEquals(0, scrollView.getScrollY());
        assertEquals("true/false", heard.get(heard.size() - 1));
    }

    @Test
    public void pagesAreClampedAndArrowPaddingIsTheInsetLessFiveAtLeastZero() {
        showPages();
        fling(false);
        assertEquals(0, scrollView.getScrollY());
        fling(true);
        fling(true);
        fling(true);
        assertEquals(640, scrollView.getScrollY());

        ImageView top = new ImageView(scrollView.getContext());
        ImageView bottom = new ImageView(scrollView.getContext());
        scrollView.setArrowTop(top);
        ((ViewGroup) pages.getChildAt(0)).addView(new View(scrollView.getContext()), 320, 500);
        scrollView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 20, 0, 3)).build());
        scrollView.setArrowBottom(bottom);
        // The top inset of 20 less 5 gives 15. The bottom inset of 3 less 5 would be -2 and is
        // held at 0.
        assertEquals(15, top.getPaddingTop());
        assertEquals(0, bottom.getPaddingBottom());
        // Insets re-measure the pages at exactly the scroll view's size, whatever they hold.
        assertEquals(320, pages.getChildAt(0).getMeasuredHeight());
    }
}
