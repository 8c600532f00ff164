/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The data layer of one application: its data items by path and its listeners. */
final class DataLayer {
    /** This process, the one node that is local and connected. */
    static final Node LOCAL_NODE = new Node("local");

    private static final Map<Context, DataLayer> LAYERS = new WeakHashMap<>();

    final Map<String, byte[]> items = new HashMap<>();
    final List<DataApi.DataListener> dataListeners = new ArrayList<>();
    final List<MessageApi.MessageListener> messageListeners = new ArrayList<>();
    final List<WearableListenerService> listenerServices = new ArrayList<>();

    static synchronized DataLayer of(Context context) {
        Context application = context.getApplicationContext();
        DataLayer layer = LAYERS.get(application);
        if (layer == null) {
            layer = new DataLayer();
            LAYERS.put(application, layer);
        }
        return layer;
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
