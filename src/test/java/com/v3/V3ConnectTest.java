package com.v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.Teltetec.webview_box_lbs;
import com.quaridor.tp;

import java.util.Arrays;

import libs.getParam;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class V3ConnectTest extends V3Base {

    // the screen loads its page, connects the stored band when the page is done, and bind unbinds.
    @Test
    public void opensPageConnectsStoredBandAndUnbinds() throws Exception {
        cookie(ConnectActivity.BAND_MAC, BAND);
        open();
        assertEquals("file:///android_asset/v3/index.html?userid=" + USER, page);
        assertEquals(Arrays.asList("javascript:link_on();", "javascript:link_success();"), js);
        assertEquals("v3", cookie("default_driver"));

        call("bind");
        assertEquals("javascript:status_box_show(4);", last());
        assertEquals("", cookie(ConnectActivity.BAND_MAC));
        call("sync_data");
        assertEquals("javascript:link_fail();", last());
    }

    // With no band stored the page is told so; reconnect then binds the bonded band.
    @Test
    public void noStoredBandIsNobindAndReconnectBindsBondedBand() throws Exception {
        open();
        assertEquals(Arrays.asList("javascript:status_box_show(4);"), js);

        call("reconnect");
        assertEquals("javascript:link_success();", last());
        assertEquals(BAND, cookie(ConnectActivity.BAND_MAC));
    }

    // A stored band that is not bonded, or Bluetooth off, makes the link fail and keeps the binding.
    @Test
    public void connectFailsWhenBandNotBondedOrBluetoothOff() throws Exception {
        cookie(ConnectActivity.BAND_MAC, "AA:BB:CC:DD:EE:FF");
        open();
        assertEquals(Arrays.asList("javascript:link_on();", "javascript:link_fail();"), js);

        cookie(ConnectActivity.BAND_MAC, BAND);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        js.clear();
        call("reconnect");
        assertEquals(Arrays.asList("javascript:link_on();", "javascript:link_fail();"), js);
        assertEquals(BAND, cookie(ConnectActivity.BAND_MAC));
    }

    // gorun opens the run page; goY opens the chosen device's screen and closes this one.
    @Test
    public void gorunAndGoYLeaveTheBandScreen() throws Exception {
        open_connected();
        call("gorun");
        Intent run = shadowOf(a).getNextStartedActivity();
        assertEquals(webview_box_lbs.class.getName() + "|" + getParam.mainUrl + "plan/fit_sport_.html",
                run.getComponent().getClassName() + "|" + run.getStringExtra("url"));
        assertEquals("0", cookie("avatar_filename"));
        call("goY", "quaridor_tp");
        assertEquals(tp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // share opens the chooser with the page's content and url, each time with what it was given.
    @Test
    public void shareOpensTheChooser() throws Exception {
        open_connected();
        for (String said : new String[] {"心率 64", "心率 80"}) {
            call("share", "{\"url\":\"http://h.example/v3\",\"title\":\"心率\",\"content\":\"" + said + "\",\"auth\":\"\",\"image\":\"\"}");
            Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(said + "\nhttp://h.example/v3", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    // setting_bind2 asks first: "暂时不" keeps the band, "现在" unbinds it.
    @Test
    public void settingBind2AsksBeforeUnbinding() throws Exception {
        open_connected();
        call("setting_bind2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        drain();
        assertEquals(BAND, cookie(ConnectActivity.BAND_MAC));
        assertTrue(js.isEmpty());

        call("setting_bind2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        assertEquals("", cookie(ConnectActivity.BAND_MAC));
        assertEquals(Arrays.asList("javascript:status_box_show(4);"), js);
    }

    // Only the app's own pages keep jstojava2 (another site loaded in place loses it) and may locate;
    // two textbox calls in a row each show their own text.
    @Test
    public void ownPagesOnlyAndTextboxTwice() throws Exception {
        open_connected();
        android.webkit.WebView v = libs.TestState.web(a);
        for (String url : new String[] {"http://other.example/x", getParam.mainUrl + "medical/no.html?x=1", "file:///android_asset/v3/index.html"}) {
            boolean over = w.getWebViewClient().shouldOverrideUrlLoading(v, url);
            assertEquals(url, !url.contains("other"), over || w.getJavascriptInterface("jstojava2") != null);
        }
        assertEquals(false, libs.TestState.allowsLocation(v, "http://other.example/"));
        libs.TestState.js(w, "jstojava2", "textbox", "a");
        call("textbox", "b");
        assertTrue(ShadowToast.showedToast("a") && ShadowToast.showedToast("b"));
    }
}
