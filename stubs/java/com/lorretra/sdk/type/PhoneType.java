// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch):
// what an incoming call or SMS names.
package com.lorretra.sdk.type;

public enum PhoneType {
    PHONE_NUMBER
}
