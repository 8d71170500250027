/*
 * Checks the rules the watch commands follow: SMS text split into 12-byte UTF-16BE packets, SMS
 * ids cycling, the light level clamped, and unit and switch strings mapped to watch values. It
 * also checks that a stored "null" mac means no bind and that reminder rows are kept per mac.
 * Results are read back from what the watch kept via kept() and, where saved, from the
 * lorretra_set column.
 */
package com.lorretra;

import static libs.TestState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the watch jobs rest on. */
public class LorretraRulesTest extends LorretraBase {

    String column(String name) {
        // Reads the named column of row 1, which connected() created.
        try (Cursor c = db().rawQuery("select " + name + " from lorretra_set where id=1;", null)) {
            c.moveToNext();
            return c.getString(0);
        }
    }

    @Test
    public void sms_content_goes_in_packets_of_12_bytes() throws Exception {
        connected();
        main.set_sms_alert(true);
        // 17 characters give 34 bytes in UTF-16BE, so the packets hold 12, 12 and 10 bytes.
        String text = "您的验证码是123456，请勿泄露";
        main.set_sms("10086", text);
        idle();
        JSONArray packets = kept("sms").getJSONArray("content");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < packets.length(); i++) {
            String hex = packets.getString(i);
            // Two hex digits per byte: 24 for a full packet, 20 for the last one of 10 bytes.
            assertEquals(i < 2 ? 24 : 20, hex.length());
            for (int j = 0; j < hex.length(); j += 2) all.write(Integer.parseInt(hex.substring(j, j + 2), 16));
        }
        assertEquals(3, packets.length());
        // The packets' bytes decode back to the text, so no padding was added.
        assertEquals(text, new String(all.toByteArray(), "UTF-16BE"));

        // Empty text is still sent, with the sender and zero packets.
        main.set_sms("10010", "");
        idle();
        assertEquals("10010", kept("sms").getString("name"));
        assertEquals(0, kept("sms").getJSONArray("content").length());
        main.set_sms_alert(false);
        // With the alert off nothing is sent, so the watch still holds the previous sender.
        main.set_sms("10000", "off");
        idle();
        assertEquals("10010", kept("sms").getString("name"));
    }

    @Test
    public void sms_ids_run_2_to_64_then_wrap_to_1() throws Exception {
        connected();
        main.set_sms_alert(true);
        StringBuilder ids = new StringBuilder();
        // 65 sends: ids 2 to 64 account for 63, then the ids wrap to 1 and 2.
        for (int i = 0; i < 65; i++) {
            main.set_sms("10086", "x");
            idle();
            ids.append(kept("sms").getInt("id")).append(" ");
        }
        assertTrue(ids.toString(), ids.toString().startsWith("2 3 4 "));
        assertTrue(ids.toString(), ids.toString().endsWith("62 63 64 1 2 "));
    }

    @Test
    public void light_is_clamped_to_0_to_2() throws Exception {
        connected();
        // Input and expected level: 5 becomes 2, 1 stays 1, -1 becomes 0.
        String[][] cases = {{"5", "2"}, {"1", "1"}, {"-1", "0"}};
        for (String[] c : cases) {
            main.set_device_light(c[0]);
            idle();
            assertEquals(c[1], String.valueOf(kept("light").getInt("level")));
            // The clamped value, not the input, is saved in lorretra_set.
            assertEquals(c[1], column("device_light"));
        }
    }

    @Test
    public void unit_switches_pick_one_value_and_default_the_rest() throws Exception {
        connected();
        // "24" maps to HOUR_24, while "12" and the empty string map to HOUR_12. The column keeps
        // the raw input.
        String[][] cases = {{"24", "HOUR_24"}, {"12", "HOUR_12"}, {"", "HOUR_12"}};
        for (String[] c : cases) {
            main.set_hour_unit(c[0]);
            idle();
            assertEquals(c[1], kept("hour_unit").getString("value"));
            assertEquals(c[0], column("set_hour_unit"));
        }
        // Only "metric" maps to MEASURE_METRIC; "inch" and "km" both give MEASURE_INCH.
        String[][] measures = {{"metric", "MEASURE_METRIC"}, {"inch", "MEASURE_INCH"}, {"km", "MEASURE_INCH"}};
        for (String[] c : measures) {
            main.set_measure_unit(c[0]);
            idle();
            assertEquals(c[1], kept("measure_unit").getString("value"));
        }
        main.set_wrist_on_off("false");
        idle();
        assertFalse(kept("wrist").getBoolean("on"));
        assertEquals("false", column("wrist_on_off"));
        // Only "false" turns wrist detection off; "no" leaves it on.
        main.set_wrist_on_off("no");
        idle();
        assertTrue(kept("wrist").getBoolean("on"));
        // "false" cancels the find; "yes" starts it.
        main.find_device("false");
        idle();
        assertEquals("CANCLE_FIND_DEVICE", kept("find").getString("value"));
        main.find_device("yes");
        idle();
        assertEquals("FIND_DEVICE", kept("find").getString("value"));
    }

    @Test
    public void a_stored_null_mac_means_no_bind() {
        stored_bind("null");
        // A stored "null" mac starts no reconnect (no link_on) and shows the no-bind status.
        open();
        later(5);
        assertFalse(js().contains("link_on"));
        assertTrue(js().contains("javascript:status_box_show(4);"));
    }

    @Test
    public void reminder_rows_are_kept_per_mac() throws Exception {
        connected();
        // The setting screen's WebView carries the "jstojava" bridge for reminder rows.
        WebView v = Robolectric.buildActivity(setting.class).setup().get().findViewById(R.id.setting_webview);
        call(v, "jstojava", "setting_set_sms");
        assertEquals("1", call(v, "jstojava", "get_set_sms"));

        String other = "AA:BB:CC:00:00:02";
        main.macs = other;
        // Switching macs reads an empty value, since remind_setting rows are keyed by mac.
        assertEquals("", call(v, "jstojava", "get_set_sms"));
        call(v, "jstojava", "setting_set_sms");
        call(v, "jstojava", "setting_set_sms_stop");
        assertEquals("1", row("sms", MAC));
        assertEquals("0", row("sms", other));
        // get_set_bs returns "1" and stores liangdu 3 only for the current mac.
        assertEquals("1", call(v, "jstojava", "get_set_bs", "3"));
        assertEquals("3", row("liangdu", other));
        assertNull(row("liangdu", MAC));
    }
}
