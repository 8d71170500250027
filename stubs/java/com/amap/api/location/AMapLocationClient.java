// Plain stand-in for AMap's location SDK (com.amap.api.location), which no registry here serves:
// the client hands on to Android's LocationManager for the fix and Geocoder for the address, and
// delivers results to its listener on the main thread.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener updates;
    private Runnable timeout;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** The option is read when location starts, so later changes to it count from the next start. */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        final AMapLocationClientOption o = option;
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            post(new AMapLocation(AMapLocation.ERROR_PERMISSION, "location permission is missing"));
            return;
        }
        String provider = null;
        // Even in Hight_Accuracy mode, this client uses only GPS whenever GPS is on. AMap's
        // high-accuracy mode also uses its own network positioning alongside GPS.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (o.mode == AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            post(new AMapLocation(AMapLocation.ERROR_NO_FIX, "no location provider is enabled"));
            return;
        }
        updates = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                if (updates != this) return;
                main.removeCallbacks(timeout);
                if (o.once) stopLocation();
                deliver(fix, o);
            }
            @Override public void onStatusChanged(String p, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String p) { }
            @Override public void onProviderDisabled(String p) { }
        };
        timeout = new Runnable() {
            @Override
            public void run() {
                if (o.once) stopLocation();
                post(new AMapLocation(AMapLocation.ERROR_NO_FIX, "no fix within " + o.httpTimeOut + " ms"));
            }
        };
        // Here httpTimeOut is how long a start waits for a position before it reports an error,
        // whereas in AMap's SDK it is the timeout for requests to its location server.
        main.postDelayed(timeout, o.httpTimeOut);
        manager.requestLocationUpdates(provider, o.once ? 0 : o.interval, 0, updates, Looper.getMainLooper());
    }

    public void stopLocation() {
        if (updates != null) {
            manager.removeUpdates(updates);
            updates = null;
        }
        main.removeCallbacks(timeout);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The Geocoder may go to the network, so the address is looked up off the main thread. */
    private void deliver(final Location fix, AMapLocationClientOption o) {
        final AMapLocation result = new AMapLocation(fix);
        // AMap's SDK gets the address from its own service. Here it comes from Android's Geocoder,
        // and the address fields stay empty, with no error code, when no Geocoder is present or
        // the lookup fails.
        if (!o.needAddress || !Geocoder.isPresent()) {
            post(result);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) result.setAddress(found.get(0));
                } catch (Exception e) {
                    Log.e("AMapLocationClient", "no address: " + e);
                }
                post(result);
            }
        }).start();
    }

    private void post(final AMapLocation result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLocationChanged(result);
            }
        });
    }
}
