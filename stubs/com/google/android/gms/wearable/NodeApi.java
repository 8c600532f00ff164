/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {

    public static class GetConnectedNodesResult {
        public List<Node> getNodes() {
            return Collections.singletonList(DataLayer.LOCAL_NODE);
        }
    }

    public static class GetLocalNodeResult {
        public Node getNode() {
            return DataLayer.LOCAL_NODE;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(GetConnectedNodesResult::new);
    }

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return new PendingResult<>(GetLocalNodeResult::new);
    }
}
