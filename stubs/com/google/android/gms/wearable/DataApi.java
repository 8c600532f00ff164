/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Arrays;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult {
        private final DataItem mDataItem;

        DataItemResult(DataItem dataItem) {
            mDataItem = dataItem;
        }

        /** The item, or null where none is stored at that path. */
        public DataItem getDataItem() {
            return mDataItem;
        }
    }

    DataApi() {
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        DataLayer.of(client.getContext()).dataListeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        DataLayer.of(client.getContext()).dataListeners.remove(listener);
    }

    /** Reads the item at the uri's path when the result is handed over. */
    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, final Uri uri) {
        final DataLayer layer = DataLayer.of(client.getContext());
        return new PendingResult<>(() -> {
            byte[] data = layer.items.get(uri.getPath());
            return new DataItemResult(data == null ? null : new DataItem(uri, data));
        });
    }

    /** Stores the item and, where its data changed, tells every data listener. */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataLayer layer = DataLayer.of(client.getContext());
        Uri uri = new Uri.Builder().scheme("wear").authority(DataLayer.LOCAL_NODE.getId())
                .path(request.getPath()).build();
        final DataItem item = new DataItem(uri, request.getData());
        byte[] previous = layer.items.put(request.getPath(), request.getData());
        if (!Arrays.equals(previous, request.getData())) {
            for (final DataListener listener : new ArrayList<>(layer.dataListeners)) {
                DataLayer.postToMain(() -> listener.onDataChanged(
                        new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item))));
            }
        }
        return new PendingResult<>(() -> new DataItemResult(item));
    }
}
