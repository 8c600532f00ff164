/*
 * Stores the watch face config as a DataMap serialized into a single data item at
 * PATH_WITH_FEATURE, and reads it back. A fetch takes two asynchronous steps: it looks up the
 * local node's id, then reads the item under that node. An overwrite is a read-modify-write. It
 * fetches the current map, merges the new keys into it inside the fetch callback, and puts the
 * whole map back. A put replaces the item's bytes with the serialized map and does not check the
 * result.
 */
package wearable.android.breel.com.kaleidoscope;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Reads and writes the watch face config, kept as a DataMap in the data item at PATH_WITH_FEATURE.
 */
public final class BReelWatchFaceUtil {

    /**
     * Used both as the data item path and, by DataMapManager, as the message path. Both ends must
     * agree on this exact string.
     */
    public static final String PATH_WITH_FEATURE = "/watch_face_config/breel";

    public interface FetchConfigDataMapCallback {
        void onConfigDataMapFetched(DataMap config);
    }

    private BReelWatchFaceUtil() {
    }

    /**
     * Hands the local node's config to the callback, or an empty DataMap if none is stored yet.
     */
    public static void fetchConfigDataMap(final GoogleApiClient client,
            final FetchConfigDataMapCallback callback) {
        Wearable.NodeApi.getLocalNode(client).setResultCallback(
                new ResultCallback<NodeApi.GetLocalNodeResult>() {
                    @Override
                    public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                        Uri uri = new Uri.Builder().scheme("wear")
                                .authority(getLocalNodeResult.getNode().getId())
                                .path(PATH_WITH_FEATURE).build();
                        Wearable.DataApi.getDataItem(client, uri).setResultCallback(
                                new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(DataApi.DataItemResult dataItemResult) {
                                        DataItem configDataItem = dataItemResult.getDataItem();
                                        // If nothing has been stored yet, the data item is null.
                                        // The callback then gets a new empty DataMap, so callers
                                        // never see null, and an overwrite on a fresh install
                                        // starts from an empty map.
                                        callback.onConfigDataMapFetched(configDataItem != null
                                                ? DataMapItem.fromDataItem(configDataItem).getDataMap()
                                                : new DataMap());
                                    }
                                });
                    }
                });
    }

    /**
     * Overwrites the keys that configKeysToOverwrite holds and keeps the others.
     */
    public static void overwriteKeysInConfigDataMap(final GoogleApiClient client,
            final DataMap configKeysToOverwrite) {
        fetchConfigDataMap(client, new FetchConfigDataMapCallback() {
            @Override
            public void onConfigDataMapFetched(DataMap currentConfig) {
                // putAll replaces keys present in both maps and leaves the rest alone. For
                // example, {HOUR_FORMAT_TYPE:true, WATCHFACE_TYPE:false} merged with
                // {WATCHFACE_TYPE:true} keeps HOUR_FORMAT_TYPE true and sets WATCHFACE_TYPE to
                // true.
                currentConfig.putAll(configKeysToOverwrite);
                putConfigDataItem(client, currentConfig);
            }
        });
    }

    /**
     * Replaces the whole config data item with newConfig.
     */
    public static void putConfigDataItem(GoogleApiClient client, DataMap newConfig) {
        // The request carries only the path, so the item lives on the local node. setData replaces
        // every key at once, which is why partial updates must go through
        // overwriteKeysInConfigDataMap.
        PutDataRequest putDataRequest = PutDataRequest.create(PATH_WITH_FEATURE);
        putDataRequest.setData(newConfig.toByteArray());
        Wearable.DataApi.putDataItem(client, putDataRequest);
    }
}
