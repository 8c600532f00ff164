/*
 * Runs the full settings loop in one Robolectric process. A test client plays the phone,
 * BReelWatchFaceConfigListenerService merges incoming messages into the data item, and a WatchHost
 * runs the watch face that reads the item and echoes WEARABLE_SETTINGS_CHANGE. The tests check the
 * defaults the watch stores, how a stored change reaches the face, the service's per-key merge and
 * its path filter, and the companion toggles in both directions. stored() reads the data item back
 * through BReelWatchFaceUtil after each step.
 */
package wearable.android.breel.com.kaleidoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wearable.android.breel.com.kaleidoscope.WatchFaceTest.setTime;
import static wearable.android.breel.com.kaleidoscope.WatchFaceTest.storeConfig;

import android.widget.ToggleButton;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wearable.android.breel.com.kaleidoscope.utils.DataMapManager;

/** The settings loop: phone, listener service and watch face in one process. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoopTest {
    /**
     * Every test sends and reads through this client as the phone side.
     */
    private final GoogleApiClient phone = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        setTime(10, 10, 0);
    }

    /** The config data item as it is stored now. */
    private DataMap stored() {
        // The callback is asynchronous and a lambda cannot assign a local variable, so the result
        // goes into a one-element array. run(10) then delivers the callback.
        final DataMap[] config = new DataMap[1];
        BReelWatchFaceUtil.fetchConfigDataMap(phone, fetched -> config[0] = fetched);
        WatchHost.run(10);
        return config[0];
    }

    @Test
    public void watchStoresDefaultsAppliesEachChangeAndEchoesIt() throws Exception {
        final List<DataMap> echoes = new ArrayList<>();
        // Collects the decoded payload of every echo the watch sends, in order.
        Wearable.MessageApi.addListener(phone, event -> {
            if (event.getPath().equals("WEARABLE_SETTINGS_CHANGE")) {
                echoes.add(DataMap.fromByteArray(event.getData()));
            }
        });
        // With no config stored beforehand, starting the watch face writes the default values
        // checked below and sends a first echo.
        WatchHost host = new WatchHost();
        DataMap config = stored();
        assertEquals("false", config.getString("HOUR_FORMAT_TYPE"));
        assertEquals("false", config.getString("WATCHFACE_TYPE"));
        assertEquals("true", config.getString("AUTO_MODE_SWTICH"));
        assertEquals("0", config.getString("IMAGE_UPDATE"));
        // The first echo already carries the defaults, such as auto mode on.
        assertEquals("true", echoes.get(0).getString("AUTO_MODE_SWTICH"));

        // Writing the whole item from the phone side is enough for the face to pick up the change;
        // no message is needed.
        config.putString("WATCHFACE_TYPE", "true");
        BReelWatchFaceUtil.putConfigDataItem(phone, config);
        WatchHost.run(100);
        // WATCHFACE_TYPE "true" becomes the digital face, and the echo reports the new value.
        assertEquals("digital", host.field("mWatchType"));
        assertEquals("true", echoes.get(echoes.size() - 1).getString("WATCHFACE_TYPE"));
    }

    @Test
    public void defaultsFillOnlyMissingKeysAndImagesApplyOnlyInManualMode() throws Exception {
        // Only two keys are preset, so the defaults must fill the missing ones without overwriting
        // these two.
        storeConfig("HOUR_FORMAT_TYPE", "true", "IMAGE_UPDATE", "5");
        WatchHost host = new WatchHost();
        DataMap config = stored();
        assertEquals("true", config.getString("HOUR_FORMAT_TYPE"));
        assertEquals("5", config.getString("IMAGE_UPDATE"));
        assertEquals("true", config.getString("AUTO_MODE_SWTICH"));
        // HOUR_FORMAT_TYPE "true" means a 24-hour clock.
        assertEquals(24, host.field("mHourFormat"));
        WatchHost.run(2000);
        // Auto mode is still on, so IMAGE_UPDATE 5 is ignored and the image follows the hour,
        // which is 10 at 10:10.
        assertEquals(10, host.field("mKaleidoscopeId"));

        config.putString("AUTO_MODE_SWTICH", "false");
        BReelWatchFaceUtil.putConfigDataItem(phone, config);
        WatchHost.run(100);
        // Auto mode must be off before an IMAGE_UPDATE change is expected to load a chosen image.
        assertEquals(false, host.field("mAutoMode"));
        config.putString("IMAGE_UPDATE", "6");
        BReelWatchFaceUtil.putConfigDataItem(phone, config);
        WatchHost.run(2000);
        // In manual mode, changing IMAGE_UPDATE to 6 loads image 6.
        assertEquals(6, host.field("mKaleidoscopeId"));
    }

    @Test
    public void listenerServiceOverwritesOnlyTheSentKeysAndDropsOtherPaths() {
        Robolectric.setupService(BReelWatchFaceConfigListenerService.class);
        storeConfig("HOUR_FORMAT_TYPE", "true", "WATCHFACE_TYPE", "false");
        // The message carries only WATCHFACE_TYPE. The service merges it into the item, so
        // HOUR_FORMAT_TYPE keeps its earlier "true".
        new DataMapManager(phone).sendMessage("WATCHFACE_TYPE", "true");
        WatchHost.run(10);
        DataMap config = stored();
        assertEquals("true", config.getString("WATCHFACE_TYPE"));
        assertEquals("true", config.getString("HOUR_FORMAT_TYPE"));

        final DataMap other = new DataMap();
        other.putString("HOUR_FORMAT_TYPE", "false");
        // Sends a DataMap on a different path to every connected node. The service must drop it,
        // so HOUR_FORMAT_TYPE stays "true".
        Wearable.NodeApi.getConnectedNodes(phone).setResultCallback((NodeApi.GetConnectedNodesResult result) -> {
            for (Node node : result.getNodes()) {
                Wearable.MessageApi.sendMessage(phone, node.getId(), "/another/path", other.toByteArray());
            }
        });
        WatchHost.run(10);
        assertEquals("true", stored().getString("HOUR_FORMAT_TYPE"));
    }

    @Test
    public void companionTogglesChangeTheWatchFace() throws Exception {
        Robolectric.setupService(BReelWatchFaceConfigListenerService.class);
        WatchHost host = new WatchHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchHost.run(100);
        ToggleButton auto = activity.findViewById(R.id.switchBtn);
        ToggleButton numeric = activity.findViewById(R.id.togglenumeric);
        ToggleButton twentyFour = activity.findViewById(R.id.twentyFourClockBtn);
        assertTrue(auto.isChecked());

        // Each toggle click goes through DataMapManager and the listener service to the face. Each
        // step gets 100 ms before its field is checked.
        numeric.performClick();
        WatchHost.run(100);
        assertEquals("digital", host.field("mWatchType"));
        twentyFour.performClick();
        WatchHost.run(100);
        assertEquals(24, host.field("mHourFormat"));
        auto.performClick();
        WatchHost.run(100);
        assertEquals(false, host.field("mAutoMode"));
        // Turning auto mode off also reaches the stored item, not just the running face.
        assertEquals("false", stored().getString("AUTO_MODE_SWTICH"));
    }

    @Test
    public void companionShowsTheWatchsConfigAndEachEcho() {
        // Config is stored before the activity starts and no watch is running, so the screen shows
        // the item fetched on connect.
        storeConfig("WATCHFACE_TYPE", "true", "HOUR_FORMAT_TYPE", "true", "AUTO_MODE_SWTICH", "false");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchHost.run(100);
        ToggleButton numeric = activity.findViewById(R.id.togglenumeric);
        ToggleButton twentyFour = activity.findViewById(R.id.twentyFourClockBtn);
        assertTrue(numeric.isChecked());
        assertTrue(twentyFour.isChecked());
        // The 24-hour toggle is enabled because the numeric face is on.
        assertTrue(twentyFour.isEnabled());
        assertFalse(((ToggleButton) activity.findViewById(R.id.switchBtn)).isChecked());

        // A watch is started here because only a running face sends the echo that updates the open
        // screen.
        new WatchHost();
        storeConfig("WATCHFACE_TYPE", "false", "HOUR_FORMAT_TYPE", "true", "AUTO_MODE_SWTICH", "true");
        WatchHost.run(100);
        assertFalse(numeric.isChecked());
        // With the numeric face off, the 24-hour toggle is disabled even though HOUR_FORMAT_TYPE
        // is still "true".
        assertFalse(twentyFour.isEnabled());
        assertTrue(((ToggleButton) activity.findViewById(R.id.switchBtn)).isChecked());
    }
}
