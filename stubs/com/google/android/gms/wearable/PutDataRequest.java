/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String mPath;
    private byte[] mData = new byte[0];

    private PutDataRequest(String path) {
        mPath = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public PutDataRequest setData(byte[] data) {
        mData = data;
        return this;
    }

    String getPath() {
        return mPath;
    }

    byte[] getData() {
        return mData;
    }
}
