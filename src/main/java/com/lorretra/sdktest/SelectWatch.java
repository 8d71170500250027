package com.lorretra.sdktest;

import android.bluetooth.BluetoothDevice;

/**
 * One entry of the scan list: a found watch (device and signal strength) or, once connected, a menu
 * item (text only).
 */
public class SelectWatch {
    private BluetoothDevice device;
    private int rssi;
    private String menu;
    private boolean connect;
    private boolean select;

    public SelectWatch(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    /**
     * A menu entry has no device; getDevice returns null for it.
     */
    public SelectWatch(String menu, boolean connect) {
        this.menu = menu;
        this.connect = connect;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMenu() {
        return menu;
    }

    public boolean isConnect() {
        return connect;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
