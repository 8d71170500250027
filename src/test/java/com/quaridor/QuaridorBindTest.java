/*
 * Exercises the Quaridor meter's bind screen. scan() taps scan, follows the scan activity through
 * its own capture request and hands the result back. Bind, list and unbind outcomes are then read
 * from the last script loaded into the page and from what the site stored. A cancelled scan must
 * change nothing, and the package's own saoma must ask for the camera before opening the capture
 * screen.
 */
package com.quaridor;

import static libs.TestState.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.Teltetec.saoma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class QuaridorBindTest extends QuaridorBase {

    /** Taps scan on the bind page and lets the scanner answer with resultCode and, if any, text. */
    private static void scan(bp_a223_bind a, int resultCode, String text) throws Exception {
        // The bridge call must open saoma for a result with request code 200.
        call(web(a), "saoma");
        IntentForResult toSaoma = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(saoma.class.getName(), toSaoma.intent.getComponent().getClassName());
        assertEquals(200, toSaoma.requestCode);

        // Camera is granted before saoma is built, so its capture request is already waiting to be
        // answered.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        saoma s = Robolectric.buildActivity(saoma.class, toSaoma.intent).setup().get();
        ShadowActivity ss = shadowOf(s);
        IntentForResult toCapture = ss.getNextStartedActivityForResult();
        // The capture returns a SCAN_RESULT extra, or no intent at all when text is null, as in a
        // cancel.
        ss.receiveResult(toCapture.intent, resultCode,
                text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
        assertTrue(s.isFinishing());
        // saoma's own result code and intent go back to the bind screen under the original
        // request, closing the round trip.
        shadowOf(a).receiveResult(toSaoma.intent, ss.getResultCode(), ss.getResultIntent());
    }

    // a scanned code binds its device, the list shows it after a page load, unbind drops it.
    @Test
    public void scannedMeterIsBoundListedAndUnbound() throws Exception {
        bp_a223_bind a = Robolectric.buildActivity(bp_a223_bind.class).setup().get();
        ShadowWebView w = web(a);
        assertEquals("file:///android_asset/quaridor/bp_a223_bind.html", w.getLastLoadedUrl());

        // The scanned URL's query i=7&sure=1 becomes the bind record, stored with the user's id.
        scan(a, Activity.RESULT_OK, "http://qr.example/dev?i=7&sure=1");
        await(loaded(w, "javascript:addbind_back("));
        assertTrue(w.getLastLoadedUrl(), w.getLastLoadedUrl().contains("\\\"i\\\":\\\"7\\\""));
        assertEquals(1, site.stored("bind").size());
        assertEquals("7", site.stored("bind").get(0).get("i"));
        assertEquals("1", site.stored("bind").get(0).get("sure"));
        assertEquals(USER, site.stored("bind").get(0).get("userid"));

        // A finished page load makes the screen fetch the list, answered by get_data_back with the
        // bound device.
        pageFinished(a);
        await(loaded(w, "javascript:get_data_back("));
        assertTrue(w.getLastLoadedUrl(), w.getLastLoadedUrl().contains("\\\"i\\\":\\\"7\\\""));

        // Unbinding "7" answers with unbind_back("7") and empties the site's bind list.
        call(w, "unbind", "7");
        await(loaded(w, "javascript:unbind_back(\"7\")"));
        assertTrue(site.stored("bind").isEmpty());
    }

    // A cancelled scan binds nothing and tells the page nothing; gourl loads on the UI thread.
    @Test
    public void cancelledScanChangesNothing() throws Exception {
        bp_a223_bind a = Robolectric.buildActivity(bp_a223_bind.class).setup().get();
        ShadowWebView w = web(a);
        scan(a, Activity.RESULT_CANCELED, null);
        // The sleep and the empty await give background work time, so the unchanged URL and empty
        // bind list show nothing happened, not merely that it hasn't happened yet.
        Thread.sleep(200);
        await(() -> true);
        assertEquals("file:///android_asset/quaridor/bp_a223_bind.html", w.getLastLoadedUrl());
        assertTrue(site.stored("bind").isEmpty());
        gourlOffUiThread(a);
    }

    // com.quaridor.saoma opens the scanner only once the camera is granted.
    @Test
    public void scannerWaitsForCameraGrant() {
        com.quaridor.saoma s = Robolectric.buildActivity(com.quaridor.saoma.class).setup().get();
        ShadowActivity ss = shadowOf(s);
        // Drains every started-for-result intent, checking that none used request code 61680
        // before the grant.
        for (IntentForResult i; (i = ss.getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(61680, i.requestCode);
        }
        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, ss.getLastRequestedPermission().requestedPermissions);
        shadowOf(s.getApplication()).grantPermissions(camera);
        // The grant is reported with the request code saoma used; only then does it start
        // CaptureActivity with 61680.
        s.onRequestPermissionsResult(ss.getLastRequestedPermission().requestCode, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult scan = ss.getNextStartedActivityForResult();
        assertEquals(61680, scan.requestCode);
        assertEquals("com.acker.simplezxing.activity.CaptureActivity", scan.intent.getComponent().getClassName());
    }
}
