/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;

public class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static class SendMessageResult {
    }

    MessageApi() {
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.of(client.getContext()).messageListeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.of(client.getContext()).messageListeners.remove(listener);
    }

    /** Hands the message to the node's live message listeners and listener services. */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            String path, byte[] data) {
        if (DataLayer.LOCAL_NODE.getId().equals(nodeId)) {
            DataLayer layer = DataLayer.of(client.getContext());
            final MessageEvent event = new MessageEvent(path, data);
            for (final MessageListener listener : new ArrayList<>(layer.messageListeners)) {
                DataLayer.postToMain(() -> listener.onMessageReceived(event));
            }
            for (final WearableListenerService service : new ArrayList<>(layer.listenerServices)) {
                DataLayer.postToMain(() -> service.onMessageReceived(event));
            }
        }
        return new PendingResult<>(SendMessageResult::new);
    }
}
