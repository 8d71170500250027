// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): what a
// get*Info call asks for: the reading now (answered through the call's callback) or the stored
// records (each handed to that kind's history listener).
package com.lorretra.sdk.type;

public enum InfoType {
    CURRENT_INFO, HISTORY_INFO
}
