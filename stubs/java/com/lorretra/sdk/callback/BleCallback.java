// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): the answer
// to one call, delivered on the main looper.
package com.lorretra.sdk.callback;

import com.lorretra.sdk.exception.BleException;

public interface BleCallback {
    void onSuccess(Object data);

    void onFailure(BleException e);
}
