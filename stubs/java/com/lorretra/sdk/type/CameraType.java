// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch):
// remote camera view on the watch.
package com.lorretra.sdk.type;

public enum CameraType {
    OPEN_CAMERA_VIEW, CLOSE_CAMERA_VIEW
}
