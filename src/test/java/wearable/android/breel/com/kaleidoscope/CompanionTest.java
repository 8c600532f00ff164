/*
 * Robolectric tests of the companion screen together with a watch face running in the same process
 * through WatchHost. They cover the gallery round trip from button to watch and back to a reopened
 * screen, a tap in auto mode, the 24-hour toggle's enabled state, and SessionSavedValues
 * persistence. Time and config are set with WatchFaceTest's static helpers, and WatchHost.run
 * advances the process so asynchronous callbacks and animations complete.
 */
package wearable.android.breel.com.kaleidoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wearable.android.breel.com.kaleidoscope.WatchFaceTest.setTime;
import static wearable.android.breel.com.kaleidoscope.WatchFaceTest.storeConfig;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wearable.android.breel.com.kaleidoscope.utils.SessionSavedValues;

/** The companion's gallery and saved choice. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {

    @Before
    public void setUp() {
        // A fixed zone and the time 10:10 make the watch face's hour-dependent state the same on
        // every run.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        setTime(10, 10, 0);
    }

    /** The colour in the middle of the left edge of the image that the view shows. */
    static int shown(MainActivity activity) {
        ImageView image = activity.findViewById(R.id.currentImageChoosen);
        // Samples the pixel at (4, 48) of the shown bitmap and compares its colour with
        // thumbnail(id).
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 48);
    }

    static int thumbnail(int id) {
        // The expected colour of image id has hue id × 15 degrees. For example, 12 gives hue 180,
        // and ids 0 to 23 stay below 360, so the 24 images never share a hue.
        return Color.HSVToColor(new float[] {id * 15f, 0.85f, 0.85f});
    }

    @Test
    public void galleryPickIsShownSavedAndDrawnByTheWatch() throws Exception {
        // The listener service must be set up so that the companion's messages get merged into the
        // watch's data item.
        Robolectric.setupService(BReelWatchFaceConfigListenerService.class);
        // Auto mode is turned off so the choose button is usable. In auto mode it is hidden, as
        // the next test checks.
        storeConfig("AUTO_MODE_SWTICH", "false");
        WatchHost host = new WatchHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the connection, the config fetch and the watch's echo complete before anything is
        // read from the screen.
        WatchHost.run(100);
        assertEquals(thumbnail(0), shown(activity));

        activity.findViewById(R.id.chooseButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ArrayList<String> thumbnails = started.getStringArrayListExtra("array");
        // The gallery intent lists all 24 thumbnail paths.
        assertEquals(24, thumbnails.size());
        WatchFaceGalleryActivity gallery = Robolectric.buildActivity(WatchFaceGalleryActivity.class, started)
                .setup().get();
        // The gallery's grid is the only child of the android.R.id.content frame, because it was
        // passed straight to setContentView.
        GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        int position = thumbnails.indexOf("thumbnails/kal.12.png");
        // A null view is enough because the click listener uses only the position.
        grid.performItemClick(null, position, position);
        assertTrue(gallery.isFinishing());
        // 2000 ms covers the broadcast, the message to the watch, the watch applying image 12 and
        // the echo back to the screen.
        WatchHost.run(2000);

        assertEquals(thumbnail(12), shown(activity));
        assertEquals("thumbnails/kal.12.png",
                new SessionSavedValues(RuntimeEnvironment.getApplication()).getCurrentThumbnail());
        // host.field reads the watch face's private field by reflection. Here it reads the id the
        // watch actually applied.
        assertEquals(12, host.field("mKaleidoscopeId"));

        // A fresh activity has no in-memory state, so showing 12 here proves the choice was saved
        // and read back.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchHost.run(100);
        assertEquals(thumbnail(12), shown(reopened));
    }

    @Test
    public void inAutoModeATapTurnsAutoModeOffInstead() throws Exception {
        Robolectric.setupService(BReelWatchFaceConfigListenerService.class);
        WatchHost host = new WatchHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchHost.run(100);
        // In auto mode the screen shows flat mid-grey, rgb(128, 128, 128), instead of a thumbnail.
        assertEquals(Color.rgb(128, 128, 128), shown(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.chooseButton).getVisibility());

        activity.findViewById(R.id.currentImageChoosen).performClick();
        WatchHost.run(100);
        // null means the image tap started no gallery; it only switched auto mode off.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(((ToggleButton) activity.findViewById(R.id.switchBtn)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chooseButton).getVisibility());
        // The toggle change reached the watch, whose mAutoMode is now false.
        assertEquals(false, host.field("mAutoMode"));
    }

    @Test
    public void twentyFourHourIsEnabledOnlyWithTheNumericFace() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchHost.run(100);
        ToggleButton twentyFour = activity.findViewById(R.id.twentyFourClockBtn);
        // The first click turns the numeric face on, which enables the 24-hour toggle. The second
        // click turns it off, which disables the toggle again.
        activity.findViewById(R.id.togglenumeric).performClick();
        assertTrue(twentyFour.isEnabled());
        activity.findViewById(R.id.togglenumeric).performClick();
        assertFalse(twentyFour.isEnabled());
    }

    @Test
    public void sessionValuesAreStoredReadAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        SessionSavedValues values = new SessionSavedValues(context);
        values.store(SessionSavedValues.CURRENT_CHOOSEN_THUMBNAIL, "thumbnails/kal.3.png");
        values.store(SessionSavedValues.AUTO_PLAY, "true");
        // A second instance over the same context reads the values stored by the first, so they
        // persist beyond a single object.
        SessionSavedValues again = new SessionSavedValues(context);
        assertEquals("thumbnails/kal.3.png", again.getCurrentThumbnail());
        assertEquals("true", again.getAutoPlay());
        // Values are kept in the private SharedPreferences file "Mobile_Preferences" under the
        // same key constants.
        assertEquals("true", context.getSharedPreferences("Mobile_Preferences", Context.MODE_PRIVATE)
                .getString(SessionSavedValues.AUTO_PLAY, null));

        // Clearing the thumbnail key leaves AUTO_PLAY untouched, and the other instance sees the
        // removal at once.
        values.resetAccessToken(SessionSavedValues.CURRENT_CHOOSEN_THUMBNAIL);
        assertNull(again.getCurrentThumbnail());
        assertEquals("true", again.getAutoPlay());
    }
}
