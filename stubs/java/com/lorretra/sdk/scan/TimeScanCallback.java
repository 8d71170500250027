// Part of the plain stand-in for the lorretra watch SDK (com.lorretra.sdk; see Watch): a scan that
// lasts scanTime milliseconds. The SDK's second argument is a device-name filter; the app passes ""
// and the stand-in reports every bonded device.
package com.lorretra.sdk.scan;

import android.bluetooth.BluetoothDevice;

public abstract class TimeScanCallback {
    private final long scanTime;

    public TimeScanCallback(long scanTime, String names) {
        this.scanTime = scanTime;
    }

    public long getScanTime() {
        return scanTime;
    }

    public abstract void onScanEnd();

    public abstract void onFilterLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
