// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch):
// distance unit shown on the watch.
package com.lorretra.sdk.type;

public enum MeasureType {
    MEASURE_METRIC, MEASURE_INCH
}
