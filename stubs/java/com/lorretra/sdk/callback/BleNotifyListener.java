// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): a reading
// the watch pushes by itself (a "notify" event of the readings file).
package com.lorretra.sdk.callback;

public interface BleNotifyListener {
    void onNotify(Object data);
}
