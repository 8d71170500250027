// Plain stand-in for AMap's location SDK (com.amap.api.location), which no registry here serves:
// one fix (an Android Location plus the Geocoder's address) or an error code with its message.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {
    /** Location permission is missing. */
    static final int ERROR_PERMISSION = 12;
    /** No provider is enabled, or none gave a fix in time. */
    static final int ERROR_NO_FIX = 13;

    private int errorCode = 0;
    private String errorInfo = "success";
    private String address = "", province = "", city = "", district = "", street = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        setTime(System.currentTimeMillis());
    }

    void setAddress(Address a) {
        address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
        province = nn(a.getAdminArea());
        city = nn(a.getLocality() != null ? a.getLocality() : a.getSubAdminArea());
        district = nn(a.getSubLocality());
        street = nn(a.getThoroughfare());
    }

    private static String nn(String s) { return s == null ? "" : s; }

    public int getErrorCode() { return errorCode; }

    public String getErrorInfo() { return errorInfo; }

    public String getAddress() { return address; }

    public String getProvince() { return province; }

    public String getCity() { return city; }

    public String getDistrict() { return district; }

    public String getStreet() { return street; }

    /** 1 for a satellite fix, 0 otherwise. */
    public int getGpsAccuracyStatus() { return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 0; }

    /** 1 for a satellite fix, 2 for a network fix, 0 for an error. */
    public int getLocationType() {
        if (errorCode != 0) return 0;
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 2;
    }
}
