/*
 * Tests the watch screen lorretra_main on the shared LorretraBase setup: member u6, one bonded
 * watch at MAC and every loaded URL recorded. They cover opening it from the home page's goY,
 * reconnecting a stored watch, binding from the scan list or a scanned code, unbinding and a later
 * reconnect. Steps call a page bridge, then idle() to run posted work or later(n) to let the scan
 * time pass, before checking the recorded javascript: calls.
 */
package com.lorretra;

import static libs.TestState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.TangJian.TelteTec.R;
import com.Teltetec.saoma;
import com.Teltetec.webview_box;
import com.lorretra.sdktest.lorretra_main;

import libs.TestState;
import libs.global;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opening the watch screen, binding by list or QR code, unbinding, reconnecting. */
public class LorretraBindTest extends LorretraBase {

    @Test
    public void goY_opens_the_watch_page_which_shows_no_bind() throws Exception {
        Intent home = new Intent(app, webview_box.class).putExtra("url", "file:///android_asset/index3/index.html");
        webview_box box = Robolectric.buildActivity(webview_box.class, home).setup().get();
        // goY with "lorretra" on the home page's bridge must start lorretra_main.
        call(box.findViewById(R.id.WebView), "jstojava", "goY", "lorretra");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(lorretra_main.class.getName(), started.getComponent().getClassName());
        // Cleared so urls.get(0) is the new screen's first load.
        urls.clear();
        open(started);
        assertEquals("file:///android_asset/lorretra/sport_data.html?userid=" + USER, urls.get(0));
        // status_box_show(4) is the call the page receives when no watch is bound.
        assertTrue(js().contains("javascript:status_box_show(4);"));
    }

    @Test
    public void a_bound_watch_is_found_and_reconnected() {
        connected();
        assertEquals(MAC, main.macs);
        // The reconnect reports link_on before link_success.
        assertTrue(js().indexOf("link_on()") < js().indexOf("javascript:link_success();"));
    }

    @Test
    public void tapping_a_scanned_watch_binds_it() throws Exception {
        open();
        page("bind");
        idle();
        main.findViewById(R.id.bt_scan).performClick();
        idle();
        ListView list = main.findViewById(R.id.lv_list);
        // The single bonded watch yields exactly one list entry.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        idle();
        // Binding writes the address to the cookie, to row 1 of lorretra_set and to the result
        // text, then sends the time and the default sedentary window.
        assertEquals(MAC, new global(app).get_cookie("lorretra_watch_mac"));
        assertEquals("连接成功", ((TextView) main.findViewById(R.id.tv_result)).getText().toString());
        assertEquals(MAC, stored_mac());
        assertTrue(js().contains("javascript:link_success();"));
        assertEquals("time", kept("time").getString("kind"));
        assertEquals("00:00-22:00", kept("sedentary").getString("start") + "-" + kept("sedentary").getString("end"));
    }

    @Test
    public void stop_ends_the_scan() throws Exception {
        open();
        page("bind");
        idle();
        Button scan = main.findViewById(R.id.bt_scan);
        scan.performClick();
        idle();
        // The scan button's label toggles between the searching and idle texts.
        assertEquals("停止搜索", scan.getText().toString());
        urls.clear();
        scan.performClick();
        idle();
        assertEquals("搜索设备", scan.getText().toString());
        // Stopping with nothing tapped ends with link_fail as the last call.
        assertTrue(js().endsWith("javascript:link_fail();\n"));
    }

    @Test
    public void a_scanned_code_connects_the_matching_watch() throws Exception {
        open();
        page("bind");
        idle();
        main.findViewById(R.id.btn_sao).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(saoma.class.getName(), scanner.getComponent().getClassName());
        // The code text carries only the tail of the address plus whitespace and a newline, with
        // result code 200, yet the bonded watch MAC is the one connected.
        shadowOf(main).receiveResult(scanner, 200, new Intent().putExtra("result", "00:00:01 \n"));
        idle();
        // Nothing is connected before the scan time passes; later(5) lets it end.
        assertFalse(js().contains("link_success"));
        later(5);
        assertTrue(js().contains("javascript:link_success();"));
        assertEquals(MAC, stored_mac());
        // readings then carry the connected watch's address
        readings("{'blood_oxygen':{'current':{'bo':97}}}");
        // A reading from the readings file is uploaded on a background thread, so the check waits
        // for the site to store it.
        page("get_bo");
        idle();
        TestState.await(() -> uploaded("\"bo\":97").size() == 1);
        assertEquals(MAC, uploaded("\"bo\":97").get(0).get("device_mac"));
    }

    @Test
    public void bind_and_the_unbind_dialog_unbind() throws Exception {
        connected();
        urls.clear();
        page("bind");
        idle();
        assertEquals("", main.macs);
        // Unbinding stores the text "null" as the mac, not SQL NULL.
        assertEquals("null", stored_mac());
        assertTrue(js().contains("javascript:status_box_show(4);"));

        // The first screen is finished so connected() opens a fresh one.
        main.finish();
        connected();
        page("setting_bind2");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the unbind.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", main.macs);
        assertEquals("null", stored_mac());
    }

    @Test
    public void reconnect_connects_a_watch_that_was_out_of_reach() throws Exception {
        stored_bind(MAC);
        // With no bonded devices the stored watch is out of reach, so the first reconnect ends in
        // link_fail.
        bonded();
        open();
        later(5);
        assertTrue(js().endsWith("javascript:link_fail();\n"));
        // Bonded again, the watch is found by the reconnect bridge call once the scan time passes.
        bonded(watch);
        urls.clear();
        page("reconnect");
        idle();
        later(5);
        assertTrue(js().contains("javascript:link_success();"));
    }
}
