// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): the outcome
// of Watch.connect, delivered on the main looper.
package com.lorretra.sdk.callback;

import com.lorretra.sdk.exception.BleException;

public interface BleConnectCallback {
    void onConnectSuccess();

    void onConnectFailure(BleException e);
}
