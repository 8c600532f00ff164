/*
 * Tests the watch face's drawing by reading pixels from WatchHost's frame, with the centre at
 * (160, 160). They also read private fields and call private methods by reflection through
 * host.field and host.call. The static helpers setTime and storeConfig are shared with the other
 * test classes, and the fixed zone and clock make every frame repeatable. The tests cover the
 * analog and digital faces, three ambient variants, the hourly fade, manual choice, overlapping
 * transitions, time zone changes, Config's fallback values and the 12-hour conversion.
 */
package wearable.android.breel.com.kaleidoscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.format.Time;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch face's drawing, modes, transitions and time zone, started as a watch starts it. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceTest {

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Sets the clock to the given time of 2026-12-16, UTC. */
    static void setTime(int hour, int minute, int second) {
        // Adds the time of day to the date's midnight. For example, 10:10:00 adds (10 × 60 + 10) ×
        // 60 × 1000 = 36,600,000 ms.
        SystemClock.setCurrentTimeMillis(1797379200000L + ((hour * 60L + minute) * 60 + second) * 1000);
    }

    /** The colour of the pixel at radius r from the centre, at angle degrees clockwise from 12. */
    static int at(WatchHost host, double degrees, double r) {
        double a = Math.toRadians(degrees);
        // Screen y grows downward, so the code uses 160 − r·cos. This puts 0 degrees at 12 o'clock
        // and 90 degrees at (160 + r, 160).
        return host.frame.getPixel((int) Math.round(160 + r * Math.sin(a)), (int) Math.round(160 - r * Math.cos(a)));
    }

    /** How many pixels of the frame have the colour of image bg_id, as drawn opaque. */
    static int imagePixels(WatchHost host, int id) {
        // Uses the same colour formula as CompanionTest.thumbnail.
        float[] hsv = {id * 15f, 0.85f, 0.85f};
        int image = Color.HSVToColor(hsv);
        int count = 0;
        for (int y = 0; y < WatchHost.SIZE; y++) {
            for (int x = 0; x < WatchHost.SIZE; x++) {
                int pixel = host.frame.getPixel(x, y);
                // A pixel counts if the summed channel differences are under 8, which allows for
                // small rounding in drawing.
                if (Math.abs(Color.red(pixel) - Color.red(image)) + Math.abs(Color.green(pixel) - Color.green(image))
                        + Math.abs(Color.blue(pixel) - Color.blue(image)) < 8) {
                    count++;
                }
            }
        }
        return count;
    }

    /** How many pixels in the area have exactly this colour. */
    static int count(WatchHost host, int color, Rect area) {
        int count = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                // Compares exact colours, with no tolerance.
                count += host.frame.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void analogFaceShowsTheHourImageAndHands() throws Exception {
        setTime(10, 10, 0);
        WatchHost host = new WatchHost();
        Config config = new Config(RuntimeEnvironment.getApplication().getAssets());

        // At 10:10 in auto mode, the image id equals the hour.
        assertEquals(10, host.field("mKaleidoscopeId"));
        assertArrayEquals(config.getColors(10), (int[]) host.field("mColors"));
        assertTrue(imagePixels(host, 10) > 500);
        assertEquals(0, imagePixels(host, 3));
        // Hour 10 has the dark theme: black hands, the dark signature.
        assertEquals(Color.BLACK, at(host, 60, 100));
        assertEquals(Color.BLACK, at(host, 305, 45));
        // The signature is expected as more than 1000 pixels of rgb(38, 38, 38) in the strip below
        // the centre.
        assertTrue(count(host, Color.rgb(38, 38, 38), new Rect(120, 228, 200, 242)) > 1000);
    }

    /** Stores these keys and values as the watch's config data item. */
    static void storeConfig(String... keysAndValues) {
        DataMap config = new DataMap();
        // Arguments are read as key, value pairs. An odd count throws on the final keysAndValues[i
        // + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Writes through a new client each time. A watch that is already running picks the change
        // up during the next WatchHost.run.
        BReelWatchFaceUtil.putConfigDataItem(
                new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build(), config);
    }

    /** The left and right ends of the text drawn in this colour, against where text would be. */
    static void assertTextDrawn(WatchHost host, String text, int color) throws Exception {
        int left = WatchHost.SIZE;
        int right = 0;
        // Finds the leftmost and rightmost pixel of exactly this colour in rows 110 to 199, where
        // the digital time is drawn.
        for (int y = 110; y < 200; y++) {
            for (int x = 0; x < WatchHost.SIZE; x++) {
                if (host.frame.getPixel(x, y) == color) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        Paint paint = (Paint) host.field("mNumberPaint");
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The text is drawn centred on x = 160. Adding the glyph bounds to the start gives the
        // expected first and last inked columns, within 2 and 3 pixels.
        float x = 160 - paint.measureText(text) / 2;
        assertEquals(x + bounds.left, left, 2);
        assertEquals(x + bounds.right, right, 3);
    }

    @Test
    public void digitalFaceShowsTheTimeIn24Or12Hours() throws Exception {
        setTime(9, 5, 0);
        storeConfig("WATCHFACE_TYPE", "true", "HOUR_FORMAT_TYPE", "true");
        WatchHost host = new WatchHost();
        host.save("target/digital.png");
        // The 24-hour clock pads the hour, giving "09:05"; the 12-hour clock does not, giving
        // "9:05".
        assertTextDrawn(host, "09:05", Color.BLACK);

        storeConfig("WATCHFACE_TYPE", "true", "HOUR_FORMAT_TYPE", "false");
        WatchHost.run(100);
        assertTextDrawn(host, "9:05", Color.BLACK);
    }

    @Test
    public void ambientGreysTheImageAndDropsTheSecondsHand() throws Exception {
        setTime(10, 10, 0);
        WatchHost host = new WatchHost();
        host.engine.onAmbientModeChanged(true);
        WatchHost.run(100);
        int grey = 0;
        for (int y = 0; y < WatchHost.SIZE; y++) {
            for (int x = 0; x < WatchHost.SIZE; x++) {
                int pixel = host.frame.getPixel(x, y);
                // Every pixel must be grey, with its channels within 2 of each other.
                assertEquals(Color.red(pixel), Color.green(pixel), 2);
                assertEquals(Color.green(pixel), Color.blue(pixel), 2);
                grey += Color.red(pixel) > 40 && Color.red(pixel) < 160 ? 1 : 0;
            }
        }
        // More than 500 mid-grey pixels show that the image was greyed, not removed.
        assertTrue(grey > 500);
        assertEquals(Color.WHITE, at(host, 60, 100));
        assertEquals(Color.WHITE, at(host, 305, 45));
        // At 10:10:00 a seconds hand would point to 0 degrees. White appearing at radius 100 only
        // within 5 degrees of 60 shows that only the minute hand is drawn.
        for (int degrees = 0; degrees < 360; degrees++) {
            if (at(host, degrees, 100) == Color.WHITE) {
                assertEquals(60, degrees, 5);
            }
        }

        host.engine.onAmbientModeChanged(false);
        WatchHost.run(100);
        assertEquals(Color.BLACK, at(host, 60, 100));
        assertEquals(0, imagePixels(host, 3));
        assertTrue(imagePixels(host, 10) > 500);
    }

    /** Non-black pixels of the dial's tick ring. */
    static int tickPixels(WatchHost host) {
        int count = 0;
        for (int y = 0; y < WatchHost.SIZE; y++) {
            for (int x = 0; x < WatchHost.SIZE; x++) {
                double r = Math.hypot(x - 160, y - 160);
                count += r > 140 && r < 158 && host.frame.getPixel(x, y) != Color.BLACK ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void lowBitAndBurnInAmbientDropTheImageAndThinTheTicks() throws Exception {
        setTime(10, 10, 0);
        WatchHost plain = new WatchHost();
        plain.engine.onAmbientModeChanged(true);
        // Each host gets a different pair of constructor flags, while the plain host uses the
        // defaults. All three enter ambient mode.
        WatchHost lowBit = new WatchHost(true, false);
        lowBit.engine.onAmbientModeChanged(true);
        WatchHost burnIn = new WatchHost(false, true);
        burnIn.engine.onAmbientModeChanged(true);
        WatchHost.run(100);
        lowBit.save("target/lowbit.png"); burnIn.save("target/burnin.png"); plain.save("target/ambient.png");

        for (int y = 40; y < 280; y++) {
            for (int x = 40; x < 280; x++) {
                int pixel = lowBit.frame.getPixel(x, y);
                // Inside radius 130, the low-bit frame has only black and white, so no image
                // colours remain.
                assertTrue(Math.hypot(x - 160, y - 160) > 130 || pixel == Color.BLACK || pixel == Color.WHITE);
            }
        }
        assertTrue(tickPixels(burnIn) < tickPixels(lowBit));
        assertTrue(tickPixels(burnIn) < tickPixels(plain));
        // Burn-in protection draws the hands as outlines: the minute hand's middle stays black.
        assertEquals(Paint.Style.STROKE, ((Paint) burnIn.field("mHandPaint")).getStyle());
        // At radius 60 on the minute hand, the burn-in outline leaves black inside, while low-bit
        // draws the hand filled in white.
        assertEquals(Color.BLACK, at(burnIn, 60, 60));
        assertEquals(Color.WHITE, at(lowBit, 60, 60));
    }

    @Test
    public void hourChangeInAutoModeFadesToTheNewHoursImage() throws Exception {
        // One second before 11:00, so the 5000 ms run crosses the hour.
        setTime(10, 59, 59);
        WatchHost host = new WatchHost();
        final float[] faded = {1};
        // Runs on every drawn frame and keeps the lowest fade alpha seen during the transition.
        host.onFrame = () -> {
            try {
                faded[0] = Math.min(faded[0], (float) host.field("mKFadeAlpha"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        };
        WatchHost.run(5000);
        // An alpha below 0.5 shows the old image was faded out, not swapped in one frame.
        assertTrue(faded[0] < 0.5f);
        assertEquals(11, host.field("mKaleidoscopeId"));
        assertTrue(imagePixels(host, 11) > 500);
        assertEquals(0, imagePixels(host, 10));
        Config config = new Config(RuntimeEnvironment.getApplication().getAssets());
        assertArrayEquals(config.getColors(11), (int[]) host.field("mColors"));
    }

    @Test
    public void manualModeLoadsTheChosenImageElseOnlyTheMirrorsMove() throws Exception {
        setTime(10, 10, 0);
        WatchHost host = new WatchHost();
        WatchHost.run(3000);
        float rotation = (float) host.field("mKMirror1Rotation");
        // After setKaleidoscope(-1) the image id stays 10, but the mirror rotation read before the
        // call must change.
        host.call("setKaleidoscope", new Class<?>[] {int.class}, -1);
        WatchHost.run(3000);
        assertEquals(10, host.field("mKaleidoscopeId"));
        assertNotEquals(rotation, (float) host.field("mKMirror1Rotation"), 0.001f);

        // setAutoMode(false, 5) switches to manual mode with image 5.
        host.call("setAutoMode", new Class<?>[] {boolean.class, int.class}, false, 5);
        WatchHost.run(2000);
        assertEquals(5, host.field("mKaleidoscopeId"));
        assertTrue(imagePixels(host, 5) > 500);
        // Image 5 has the light theme: white hands.
        Time time = (Time) host.field("mTime");
        // The minute hand's angle is (minute + second / 60) × 6. For example, 10:13:30 gives 81
        // degrees.
        assertEquals(Color.WHITE, at(host, (time.minute + time.second / 60.0) * 6, 100));
    }

    @Test
    public void aTransitionRequestedDuringAnotherLeavesTheFaceTicking() throws Exception {
        setTime(10, 10, 0);
        WatchHost host = new WatchHost();
        // On the first frame with the animator running, the hook replaces itself with an empty one
        // and then requests image 5. This makes exactly one request land mid-transition.
        host.onFrame = () -> {
            try {
                if (((Animator) host.field("mKAnimator")).isRunning()) {
                    host.onFrame = () -> { };
                    host.call("setAutoMode", new Class<?>[] {boolean.class, int.class}, false, 5);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        };
        host.call("setKaleidoscope", new Class<?>[] {int.class}, -1);
        WatchHost.run(5000);
        assertEquals(5, host.field("mKaleidoscopeId"));
        int frames = host.framesDrawn;
        WatchHost.run(1000);
        // More than 20 frames in a further second show the face still redraws after the
        // overlapping transitions.
        assertTrue(host.framesDrawn - frames > 20);
    }

    @Test
    public void timeZoneChangeMovesTheTimeWhileVisible() throws Exception {
        setTime(10, 10, 0);
        WatchHost host = new WatchHost();
        Intent change = new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo");
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        WatchHost.run(100);
        // Tokyo is UTC+9, so 10:10 UTC becomes hour 19.
        assertEquals(19, ((Time) host.field("mTime")).hour);

        // Once the face is hidden, the next zone change is not applied, and the zone stays
        // Asia/Tokyo.
        host.engine.onVisibilityChanged(false);
        change.putExtra("time-zone", "America/New_York");
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        WatchHost.run(100);
        assertEquals("Asia/Tokyo", ((Time) host.field("mTime")).timezone);
    }

    @Test
    public void configFallsBackForAMissingId() {
        Config config = new Config(RuntimeEnvironment.getApplication().getAssets());
        // An unknown id gives a null theme and one-element arrays of zeros for stops and colours.
        assertNull(config.getTheme(99));
        assertArrayEquals(new float[1], config.getStops(99), 0);
        assertArrayEquals(new int[1], config.getColors(99));
        assertEquals("light", config.getTheme(0));
    }

    @Test
    public void twelveHourClockTurnsZeroAndTwelveToTwelve() throws Exception {
        setTime(0, 0, 0);
        WatchHost host = new WatchHost();
        Class<?>[] hour = {int.class};
        // Hours 0 and 12 both become 12, 13 becomes 1, and 23 becomes 11.
        assertEquals(12, host.call("convertTo12Hour", hour, 0));
        assertEquals(12, host.call("convertTo12Hour", hour, 12));
        assertEquals(1, host.call("convertTo12Hour", hour, 13));
        assertEquals(11, host.call("convertTo12Hour", hour, 23));
    }
}
