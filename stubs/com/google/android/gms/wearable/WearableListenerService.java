/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** While created, this service takes the messages sent to this node. */
public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        DataLayer.of(this).listenerServices.add(this);
    }

    @Override
    public void onDestroy() {
        DataLayer.of(this).listenerServices.remove(this);
        super.onDestroy();
    }

    /** Nothing binds to it: the in-process layer calls it directly. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
