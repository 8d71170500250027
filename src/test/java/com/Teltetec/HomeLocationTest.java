/*
 * Drives the home page's getLocation_2 bridge call under Robolectric and checks both results of
 * one fix. The page receives set_city with the geocoded city, and the site stub stores a location
 * row with the member id, coordinates and street. setUp runs before every activity is built: it
 * starts the site, stores member u31 and sets the address every Geocoder returns. The second test
 * checks the listener lifecycle. A call made with both providers off leaves no listener, and a
 * later call with GPS on registers exactly one, which is gone after its fix.
 */
package com.Teltetec;

import static com.Teltetec.LocationFix.*;
import static libs.TestState.await;
import static libs.TestState.idle;
import static libs.TestState.js;
import static libs.TestState.loaded;
import static libs.TestState.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import site.SiteServer;

/** The home page asks for its city through getLocation_2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationFix.FixedGeocoder.class)
public class HomeLocationTest {
    SiteServer site;

    @Before
    public void setUp() throws Exception {
        // Started before the activity so that site.stored("location") can see the row the page
        // sends after the fix.
        site = site();
        member("u31");
        city("浙江省", "杭州市", "西湖区", "文三路");
    }

    @Test
    public void fixSetsCityAndReachesSite() throws Exception {
        providers(true, true);
        webview_box_index home = Robolectric.buildActivity(webview_box_index.class).setup().get();

        js(home, "getLocation_2");
        // Runs the main looper so the provider request made by getLocation_2 is registered before
        // fix simulates a location.
        idle();
        fix(LocationManager.GPS_PROVIDER, 30.27, 120.15, 1765951200000L);

        await(() -> "javascript:set_city(\"杭州市\")".equals(loaded(home)));
        // The upload finishes after set_city, so the test polls until at least one row is stored
        // before reading the first.
        await(() -> !site.stored("location").isEmpty());
        Map<String, String> sent = site.stored("location").get(0);
        assertEquals("u31", sent.get("userid"));
        assertEquals("杭州市", sent.get("city"));
        // Coordinates reach the site as strings, so 30.27 is compared as text.
        assertEquals("30.27", sent.get("lat"));
        assertEquals("120.15", sent.get("lng"));
        assertEquals("文三路", sent.get("street"));
    }

    @Test
    public void failedFixStopsAndNextCallStartsAgain() throws Exception {
        ShadowLocationManager lm = providers(false, false);
        webview_box_index home = Robolectric.buildActivity(webview_box_index.class).setup().get();

        js(home, "getLocation_2");
        idle();
        // With both providers disabled the call leaves no update listener registered.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());

        providers(true, false);
        js(home, "getLocation_2");
        idle();
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        fix(LocationManager.GPS_PROVIDER, 30.27, 120.15, 1765951200000L);
        await(() -> "javascript:set_city(\"杭州市\")".equals(loaded(home)));
        // Once the single fix is delivered, every listener is removed again.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }
}
