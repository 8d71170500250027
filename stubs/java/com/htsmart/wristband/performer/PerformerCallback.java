/*
 * Stand-in for the v3 band SDK's result callback (com.htsmart.wristband): answers of the band, always
 * delivered on the main looper. Own code with only what com.v3.ConnectActivity uses.
 */
package com.htsmart.wristband.performer;

public interface PerformerCallback {
    void onSuccess(String data);

    void onFailure(String reason);
}
