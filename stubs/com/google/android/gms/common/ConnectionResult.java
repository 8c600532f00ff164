/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
