// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch):
// clock shown on the watch.
package com.lorretra.sdk.type;

public enum HourType {
    HOUR_12, HOUR_24
}
