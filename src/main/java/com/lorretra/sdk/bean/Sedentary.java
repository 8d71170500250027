/*
 * Holds the settings for a sedentary reminder: two on/off flags plus a start Clock and an end
 * Clock. All four are set by the constructor and can be replaced through setters. Nothing checks
 * that the clocks are non-null or that the start comes before the end.
 */
package com.lorretra.sdk.bean;

/**
 * 久坐实体
 */
public class Sedentary {
    boolean alertOnOff;
    boolean disturbOnOff;
    Clock startClock;
    Clock endClock;

    public Sedentary(boolean alertOnOff, boolean disturbOnOff, Clock startClock, Clock endClock) {
        this.alertOnOff = alertOnOff;
        this.disturbOnOff = disturbOnOff;
        this.startClock = startClock;
        this.endClock = endClock;
    }

    public Clock getEndClock() {
        return endClock;
    }

    public Clock getStartClock() {
        return startClock;
    }

    public boolean isAlertOnOff() {
        return alertOnOff;
    }

    public boolean isDisturbOnOff() {
        return disturbOnOff;
    }

    public void setAlertOnOff(boolean alertOnOff) {
        this.alertOnOff = alertOnOff;
    }

    public void setDisturbOnOff(boolean disturbOnOff) {
        this.disturbOnOff = disturbOnOff;
    }

    public void setEndClock(Clock endClock) {
        this.endClock = endClock;
    }

    public void setStartClock(Clock startClock) {
        this.startClock = startClock;
    }
}
