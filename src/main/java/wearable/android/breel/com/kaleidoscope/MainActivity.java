/*
 * Builds a GoogleApiClient for the Wearable API and a settings viewer that sends changes through a
 * DataMapManager on the same client, then connects. Once connected, it registers for messages and
 * fetches the stored config into the viewer. Afterwards, each WEARABLE_SETTINGS_CHANGE message
 * from the watch replaces the viewer's values, so the screen follows what the watch has applied.
 * onDestroy undoes the listener, the connection and the viewer, in that order.
 */
package wearable.android.breel.com.kaleidoscope;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import wearable.android.breel.com.kaleidoscope.utils.DataMapManager;
import wearable.android.breel.com.kaleidoscope.viewers.WatchFaceSettingsViewer;

/**
 * The companion's settings screen. It shows the watch's stored config when connected, and each
 * config that the watch echoes as WEARABLE_SETTINGS_CHANGE.
 */
public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener {

    private static final String TAG = "MainActivity";

    private GoogleApiClient mGoogleApiClient;
    private WatchFaceSettingsViewer mSettingsViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(Wearable.API)
                .build();
        // The viewer must exist before connect(), because onConnected and onMessageReceived both
        // call setDefaults on it.
        mSettingsViewer = new WatchFaceSettingsViewer(this, new DataMapManager(mGoogleApiClient));
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed while the client is still connected, before disconnect() tears
        // the client down.
        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
        mSettingsViewer.destroy();
        super.onDestroy();
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        // The listener is registered before the fetch starts, so an echo that arrives while the
        // fetch is still in flight also reaches the viewer.
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        BReelWatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                new BReelWatchFaceUtil.FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap config) {
                        mSettingsViewer.setDefaults(config);
                    }
                });
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        // Only logs the cause. Nothing here re-registers or refetches when the connection comes
        // back.
        Log.d(TAG, "onConnectionSuspended: " + cause);
    }

    @Override // MessageApi.MessageListener
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored. The payload on this path is decoded as a
        // serialized DataMap holding the watch's full settings.
        if (messageEvent.getPath().equals("WEARABLE_SETTINGS_CHANGE")) {
            mSettingsViewer.setDefaults(DataMap.fromByteArray(messageEvent.getData()));
        }
    }
}
