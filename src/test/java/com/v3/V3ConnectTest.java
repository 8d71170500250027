package com.v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class V3ConnectTest extends V3Base {

    // V1: the screen loads its page, connects the stored band when the page is done, and bind unbinds.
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
}
