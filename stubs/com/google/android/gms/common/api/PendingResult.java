/*
 * Stand-in for the Wear data layer of Google Play services (com.google.android.gms): its client
 * works only through the Play services app, which these machines lack. This one runs in-process:
 * data items kept by path, data and message listeners told on the main thread, this process as
 * the one connected node.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/** A call's result, worked out when it is handed to the callback on the main thread. */
public class PendingResult<R> {
    private final Supplier<R> mResult;

    public PendingResult(Supplier<R> result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult.get()));
    }
}
