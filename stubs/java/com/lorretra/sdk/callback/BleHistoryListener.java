// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): one stored
// record of a kind, asked for with InfoType.HISTORY_INFO or pushed as a "history" event.
package com.lorretra.sdk.callback;

public interface BleHistoryListener {
    void onHistory(Object data);
}
