// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): why a call
// or a connect failed.
package com.lorretra.sdk.exception;

public class BleException extends Exception {
    private final String description;

    public BleException(String description) {
        super(description);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
