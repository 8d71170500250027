// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): a key press
// on the watch (2581 take photo, 2580 close camera, 900 stop measuring), an "action" event of the
// readings file.
package com.lorretra.sdk.callback;

public interface BleActionListener {
    void onAction(int type, Object data);
}
