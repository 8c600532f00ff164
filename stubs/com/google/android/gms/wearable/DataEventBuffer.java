/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents = new ArrayList<>();

    DataEventBuffer(DataEvent event) {
        mEvents.add(event);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    /** Releases the events; the buffer is empty afterwards. */
    public void close() {
        mEvents.clear();
    }
}
