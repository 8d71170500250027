package com.Teltetec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import libs.TestState;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Shared by the location, scan and share tests: permissions, providers, a fix, the member. */
final class LocationFix {
    private LocationFix() { }

    /** Every Geocoder answers with the address set here (Robolectric's keeps one per instance). */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        static Address address;
        static final List<Thread> callers = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            callers.add(Thread.currentThread());
            return address == null ? Collections.emptyList() : Collections.singletonList(address);
        }
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void grantAll() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
    }

    static ShadowLocationManager providers(boolean gps, boolean network) {
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        return lm;
    }

    static void city(String province, String city, String district, String street) {
        Address a = new Address(Locale.CHINA);
        a.setAdminArea(province);
        a.setLocality(city);
        a.setSubLocality(district);
        a.setThoroughfare(street);
        a.setAddressLine(0, province + city + district + street);
        FixedGeocoder.address = a;
    }

    /** The provider reports a fix; waits for the address lookup and runs what it posts. */
    static void fix(String provider, double lat, double lng, long time) throws InterruptedException {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        FixedGeocoder.callers.clear();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
        TestState.idle();
        // The address lookup runs on a thread of its own, which then posts the result.
        for (long end = System.currentTimeMillis() + 5000; FixedGeocoder.callers.isEmpty(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("no address lookup");
        }
        for (Thread t : new ArrayList<>(FixedGeocoder.callers)) t.join(5000);
        TestState.idle();
    }

    /** A fresh start for the app's singletons and member row 1 for the given user. */
    static void member(String userid) throws Exception {
        TestState.reset();
        grantAll();
        TestState.member(RuntimeEnvironment.getApplication(), userid, "", "20261201");
    }
}
