/*
 * Pairs an integer view id with an on/off flag. Both are set by the constructor and can be read or
 * changed later, with no checks on the id.
 */
package com.lorretra.sdk.bean;

public class View {
    int viewId;
    boolean viewOnOff;

    public View(int viewId, boolean viewOnOff) {
        this.viewId = viewId;
        this.viewOnOff = viewOnOff;
    }

    public int getViewId() {
        return viewId;
    }

    public boolean isViewOnOff() {
        return viewOnOff;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public void setViewOnOff(boolean viewOnOff) {
        this.viewOnOff = viewOnOff;
    }
}
