/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The application whose data layer this client reaches. */
    public Context getContext() {
        return mContext;
    }

    /** Connects on the main thread and then calls onConnected. */
    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        });
    }

    /** The in-process layer is always there, so this connects at once. */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        mConnecting = false;
        mConnected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mConnectionCallbacks.add(callbacks);
            return this;
        }

        /** The in-process layer never fails to connect, so no failure is ever reported. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }
}
