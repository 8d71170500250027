/*
 * Holds an alarm's hour, minute and on/off flag, built from numbers or from an "H:M" string, and
 * returns the time as zero-padded "HH:MM".
 */
package com.lorretra.sdk.bean;

/**
 * 闹钟实体
 */
public class Clock {
    int hour,min;
    boolean onOff;

    public Clock(int hour, int min) {
        this.hour = hour;
        this.min = min;
    }

    public Clock(int hour, int min, boolean onOff) {
        this.hour = hour;
        this.min = min;
        this.onOff = onOff;
    }

    /**
     * Splits on the colon, so "7:5" gives hour 7 and min 5; a string without a colon throws
     * ArrayIndexOutOfBoundsException.
     */
    public Clock(String value, boolean onOff) {
        String[] split = value.split(":");
        this.hour = Integer.valueOf(split[0]);
        this.min = Integer.valueOf(split[1]);
        this.onOff = onOff;
    }
    /**
     * Pads single digits only: 5 becomes "05", while 12 stays "12".
     */
    private String addZeroToInt(int i) {
        return i > 9 ? "" + i : "0" + i;
    }
    public boolean getOnOff(){
        return onOff;
    }
    public String getTime(){
        return addZeroToInt(hour) +":" +addZeroToInt(min);
    }
}
