/*
 * Tests the scan activity saoma, which starts the simplezxing CaptureActivity for a result and
 * passes the scanned text on. setUp resets state and grants the camera. The tests cover three
 * paths: waiting for a camera grant, a code typed into the capture screen coming back as result
 * code 200 with the text under "result", and a cancel. On cancel, saoma finishes with
 * RESULT_CANCELED and no data. Robolectric does not route results between activities here, so each
 * test hands the capture result to saoma with receiveResult.
 */
package com.Teltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.acker.simplezxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** com.Teltetec.saoma opens the scanner and hands the code back as result 200. */
@RunWith(RobolectricTestRunner.class)
public class SaomaScanTest {

    /**
     * Depth-first search, in child order, for the first view of the given type; returns null when
     * none matches. The capture screen's field and button are found this way rather than by id.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        libs.TestState.reset();
        LocationFix.grant(Manifest.permission.CAMERA);
    }

    // without the camera permission the scanner waits for the grant
    @Test
    public void scannerOpensOnceCameraGranted() {
        // With the camera denied, the only activity saoma starts for a result is the system
        // permission request, as the assertNull below checks.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        saoma scan = Robolectric.buildActivity(saoma.class).setup().get();
        Intent asked = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
        // The permission answer uses the framework's extras: the requested name and result 0,
        // which is PERMISSION_GRANTED, with result code -1 (RESULT_OK). Only then is
        // CaptureActivity started.
        shadowOf(scan).receiveResult(asked, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        assertEquals(CaptureActivity.class.getName(), shadowOf(scan).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void scannedCodeComesBackAs200() {
        saoma scan = Robolectric.buildActivity(saoma.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is told to show its hint text through the SETTING_BUNDLE extra.
        assertTrue(started.intent.getBundleExtra("SETTING_BUNDLE").getBoolean("KEY_NEED_SCAN_HINT_TEXT"));

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        View root = capture.findViewById(android.R.id.content);
        // Setting the first EditText to ABC and clicking the first Button finishes the capture
        // screen with RESULT_OK and the text in its result.
        find(root, EditText.class).setText("ABC");
        find(root, Button.class).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // Handed to saoma by hand: RESULT_OK becomes saoma's own result code 200, with the text
        // copied into the "result" extra.
        shadowOf(scan).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals(200, shadowOf(scan).getResultCode());
        assertEquals("ABC", shadowOf(scan).getResultIntent().getStringExtra("result"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void cancelClosesWithoutResult() {
        saoma scan = Robolectric.buildActivity(saoma.class).setup().get();
        Intent started = shadowOf(scan).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());

        // The cancel is passed on the same way. saoma finishes with RESULT_CANCELED and a null
        // result intent.
        shadowOf(scan).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertNull(shadowOf(scan).getResultIntent());
    }
}
