// Plain stand-in for AMap's location SDK (com.amap.api.location), which no registry here serves:
// the options AMapLocationClient reads when location starts.
package com.amap.api.location;

public class AMapLocationClientOption {

    /** Hight_Accuracy takes GPS or, when GPS is off, the network provider; Device_Sensors takes GPS only. */
    public enum AMapLocationMode { Hight_Accuracy, Device_Sensors }

    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    boolean once;
    boolean needAddress;
    long interval = 2000;
    long httpTimeOut = 30000;

    public void setLocationMode(AMapLocationMode mode) { this.mode = mode; }

    public void setOnceLocation(boolean once) { this.once = once; }

    /** Also a single fix: the latest one the provider has. */
    public void setOnceLocationLatest(boolean once) { this.once = once; }

    public void setNeedAddress(boolean needAddress) { this.needAddress = needAddress; }

    public void setInterval(long interval) { this.interval = interval; }

    /** Time after which a start that has had no fix reports an error. */
    public void setHttpTimeOut(long httpTimeOut) { this.httpTimeOut = httpTimeOut; }
}
