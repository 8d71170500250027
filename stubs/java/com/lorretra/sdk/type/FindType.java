// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch):
// make the watch ring, or stop it.
package com.lorretra.sdk.type;

public enum FindType {
    FIND_DEVICE, CANCLE_FIND_DEVICE
}
