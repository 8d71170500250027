/*
 * Exercises location tracking in webview_box_lbs and the single-position webview_box_lbs2. It uses
 * LocationFix to grant fine location, enable providers, fix the geocoded address and push fixes.
 * Each test opens an activity on PAGE, then sends a GPS or network fix and reads the JSON the page
 * gets from getLocation_3, or drives the back, dialog, permission and sound paths. Most assertions
 * also pin which location listeners stay registered afterwards. setUp resets shared state and
 * grants fine location, so tests that need it denied revoke it themselves.
 */
package com.Teltetec;

import static com.Teltetec.LocationFix.*;
import static libs.TestState.idle;
import static libs.TestState.js;
import static libs.TestState.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.media.SoundPool;

import com.TangJian.TelteTec.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Sport tracking in webview_box_lbs, read by the page through getLocation_3. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationFix.FixedGeocoder.class)
public class LbsTrackingTest {
    /**
     * The exact URL expected from loaded(); the run=1 query is part of the comparison.
     */
    static final String PAGE = "file:///android_asset/index3/index.html?run=1";
    /**
     * A fixed fix time; the expected time string is formatted from it at run time rather than
     * written out.
     */
    static final long T = 1765951200000L;

    @Before
    public void setUp() throws Exception {
        libs.TestState.reset();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        city("浙江省", "杭州市", "西湖区", "文三路");
    }

    /**
     * Builds the activity with PAGE in the url extra through setup(). onCreate then sees whatever
     * permission and provider state the test set just before.
     */
    static webview_box_lbs open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), webview_box_lbs.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(webview_box_lbs.class, i).setup().get();
    }

    @Test
    public void tracksSwitchesToSensorsAndStopsOnBack() throws Exception {
        ShadowLocationManager lm = providers(true, true);
        webview_box_lbs lbs = open();
        assertEquals(PAGE, loaded(lbs));
        // With GPS enabled, opening registers exactly one GPS listener before any fix arrives.
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Before any fix the page receives an empty JSON object with no status field.
        assertEquals("{}", js(lbs, "getLocation_3"));

        fix(LocationManager.GPS_PROVIDER, 30.27, 120.15, T);
        JSONObject j = new JSONObject((String) js(lbs, "getLocation_3"));
        assertEquals(30.27, j.getDouble("lat"), 1e-9);
        assertEquals(120.15, j.getDouble("lng"), 1e-9);
        assertEquals("杭州市", j.getString("city"));
        assertEquals("1", j.getString("status"));
        // The time field follows the device's default zone, which is why the expected value is
        // computed with the same format here.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(T)), j.getString("time"));

        // After the first GPS fix, exactly one GPS request remains and its interval is 4500 ms.
        List<LocationRequest> now = lm.getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, now.size());
        assertEquals(4500, now.get(0).getIntervalMillis());

        // goback is asserted to finish the activity and remove every location listener; idle()
        // runs the work it posted.
        js(lbs, "goback");  // the page's back
        idle();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        assertTrue(lbs.isFinishing());
    }

    @Test
    public void grantingPermissionLoadsAndTracks() throws Exception {
        // Permission is denied before open, so the activity has to ask for it instead of loading
        // PAGE at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = providers(true, true);
        webview_box_lbs asked = open();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling the callback directly with request code 0. grant()
        // runs first so any permission check inside the callback passes.
        asked.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The loaded page is read through the static getObj() instance.
        assertEquals(PAGE, loaded(webview_box_lbs.getObj()));
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    // webview_box_lbs2: the url loads, a single fix reaches the page, back before any fix
    @Test
    public void lbs2LoadsDeliversAndBacks() throws Exception {
        providers(true, true);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), webview_box_lbs2.class).putExtra("url", PAGE);
        webview_box_lbs2 lbs2 = Robolectric.buildActivity(webview_box_lbs2.class, i).setup().get();
        assertEquals(PAGE, loaded(lbs2));
        // getCurrent asks for one position. The next fix makes the page load getCurrent_back with
        // a JSON string holding lat "30.27" and onec "1".
        lbs2.getCurrent();
        fix(LocationManager.GPS_PROVIDER, 30.27, 120.15, T);
        assertTrue(loaded(lbs2), loaded(lbs2).matches("javascript:getCurrent_back\\('\\{.*\"lat\":\"30.27\".*\"onec\":\"1\".*"));

        // A fresh instance is built so that back is pressed before any fix has arrived.
        lbs2 = Robolectric.buildActivity(webview_box_lbs2.class, i).setup().get();
        lbs2.onBackPressed();
        assertTrue(lbs2.isFinishing());
    }

    @Test
    public void gpsOffShowsDialogInsteadOfSwitching() throws Exception {
        // GPS off, network on: the network fix still gives status 1, but the 开启GPS dialog appears
        // and no listener is left.
        ShadowLocationManager lm = providers(false, true);
        webview_box_lbs lbs = open();
        fix(LocationManager.NETWORK_PROVIDER, 30.27, 120.15, T);

        assertEquals("1", new JSONObject((String) js(lbs, "getLocation_3")).getString("status"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("开启GPS", shadowOf(d).getTitle().toString());
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        // Choosing the dialog's negative button finishes the activity.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(lbs.isFinishing());
    }

    @Test
    public void lostPermissionAnswersStatusMinusOne() throws Exception {
        providers(true, true);
        webview_box_lbs lbs = open();
        fix(LocationManager.GPS_PROVIDER, 30.27, 120.15, T);
        // Permission is revoked after a fix. The next read still answers status 1, and only after
        // idle() runs the posted work does the answer become status -1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals("1", new JSONObject((String) js(lbs, "getLocation_3")).getString("status"));
        idle();
        assertEquals("{\"status\":\"-1\"}", js(lbs, "getLocation_3"));
    }

    @Test
    public void testRunPlaysTheCountdownSounds() throws Exception {
        providers(true, true);
        webview_box_lbs lbs = open();
        // test_run is called with 1 through 5, and the check below requires the three, two, one
        // and go sounds among those calls.
        for (int n = 1; n <= 5; n++) js(lbs, "test_run", String.valueOf(n));

        // mSoundPool is private, so it is read by reflection to ask the SoundPool shadow which raw
        // resources were played.
        Field f = webview_box_lbs.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(lbs);
        for (int raw : new int[]{R.raw.three, R.raw.two, R.raw.one, R.raw.go}) {
            assertTrue(shadowOf(pool).wasResourcePlayed(raw));
        }
    }
}
