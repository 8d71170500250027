/*
 * Robolectric tests for three activities that no other screen starts. They check that each is
 * declared, that each opens without finishing, that the payment page hands links outward, and that
 * the scanner goes from the camera permission to the capture screen and back. Each test calls
 * reset() first.
 */
package com.Teltetec;

import android.app.Activity;
import android.content.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static libs.TestState.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

    // the screens nothing starts are registered and open
    @Test
    public void registeredAndOpen() throws Exception {
        reset();
        for (Class<?> c : new Class<?>[]{webview_box_payWechat.class, webview_box_lbs2.class, com.quaridor.saoma.class}) {
            // getActivityInfo throws NameNotFoundException for an undeclared component, so any
            // class missing from the manifest fails the test here.
            getApplication().getPackageManager().getActivityInfo(new ComponentName(getApplication(), c), 0);
        }
        Activity pay = Robolectric.buildActivity(webview_box_payWechat.class).setup().get();
        assertEquals("https://wxpay.wxutil.com/mch/pay/h5.v2.php", loaded(pay));
        Activity lbs2 = Robolectric.buildActivity(webview_box_lbs2.class, new Intent().putExtra("url", "http://h/run.html").putExtra("toobar", "false")).setup().get();
        assertFalse(lbs2.isFinishing());

        Activity saoma = Robolectric.buildActivity(com.quaridor.saoma.class).setup().get();
        // The camera request is answered with 0, PackageManager.PERMISSION_GRANTED, under the
        // request code the activity itself used.
        saoma.onRequestPermissionsResult(shadowOf(saoma).getLastRequestedPermission().requestCode, new String[]{android.Manifest.permission.CAMERA}, new int[]{0});
        IntentForResult scan;
        // Earlier for-result starts are discarded until the one with request code 61680, the
        // capture screen's request.
        do scan = shadowOf(saoma).getNextStartedActivityForResult(); while (scan.requestCode != 61680);
        assertEquals("com.acker.simplezxing.activity.CaptureActivity", scan.intent.getComponent().getClassName());
        // A cancelled capture is expected to close the scanner screen as well.
        shadowOf(saoma).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertTrue(saoma.isFinishing());
    }

    // the payment page hands links to other apps only (none for the scheme: skipped)
    @Test
    public void paymentLinks() throws Exception {
        reset();
        Activity pay = Robolectric.buildActivity(webview_box_payWechat.class).setup().get();
        android.webkit.WebView w = web(pay);
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://h/a"));
        // The http link was handed to another app as a VIEW-style intent carrying the same URI.
        assertEquals("http://h/a", shadowOf(pay).getNextStartedActivity().getDataString());
        // From here on, startActivity fails when no activity resolves the intent, so the weixin
        // link below must be consumed without starting anything.
        shadowOf(getApplication()).checkActivities(true);
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "weixin://wap/pay"));
        gourlOffUiThread(w, libs.getParam.mainUrl + "b.html");
    }
}
