/*
 * Sends one setting at a time as a message. It wraps a single key and value in a DataMap,
 * serializes it, and sends it on PATH_WITH_FEATURE to every node the client sees as connected. The
 * receiving side is expected to merge that key into the stored config.
 */
package wearable.android.breel.com.kaleidoscope.utils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import wearable.android.breel.com.kaleidoscope.BReelWatchFaceUtil;

/**
 * Sends single settings to the watch, which writes them into its config data item.
 */
public class DataMapManager {

    private GoogleApiClient mGoogleApiClient;

    public DataMapManager(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    /**
     * Sends a DataMap holding just this key to every connected node.
     */
    public void sendMessage(String key, String value) {
        DataMap config = new DataMap();
        config.putString(key, value);
        // Serialized once, before the asynchronous node lookup. The same bytes are then sent to
        // each node, and the array is final so the callback can capture it.
        final byte[] rawData = config.toByteArray();
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        // If no node is connected, the loop sends nothing and no error is raised.
                        // The results of sendMessage are not checked.
                        for (Node node : getConnectedNodesResult.getNodes()) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                    BReelWatchFaceUtil.PATH_WITH_FEATURE, rawData);
                        }
                    }
                });
    }
}
