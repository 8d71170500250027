/*
 * Checks that each sync bridge call on the watch's page ends in a data_back script call carrying
 * the expected reading, and that some readings reach the site tagged with equipment, MAC and user.
 * Values handed to readings() feed the calls, and clearing urls before each call means data_back()
 * sees only that call's output. Watch events must take the same path. History stored on the site
 * must come back to the page, and tongji must open a statistics screen.
 */
package com.lorretra;

import static libs.TestState.await;
import static libs.TestState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.Teltetec.webview_box;

import java.util.Arrays;
import java.util.Map;

import libs.HttpUtils;
import libs.getParam;
import org.json.JSONObject;
import org.junit.Test;

/** Readings from the watch to the page and the site, and the site's history back. */
public class LorretraSyncTest extends LorretraBase {
    /**
     * Single-quoted readings, each with current values and some with a history; the expected
     * fragments pick one or the other, e.g. get_bp expects bpHp 118 from history while run_bp
     * expects 121 from current.
     */
    static final String READINGS = "{'sport':{'current':{'step':3456,'mileage':2100,'calorie':120}},"
            + "'heart_rate':{'current':{'hrRate':72},'history':[{'hrRate':65,'hrDate':'2026-12-16 08:00'}]},"
            + "'blood_pressure':{'current':{'bpHp':121,'bpLp':79},'history':[{'bpHp':118,'bpLp':77}]},"
            + "'blood_oxygen':{'current':{'bo':98}},"
            + "'sleep':{'current':{'sleepTime':420},'history':[{'sleepTime':400}]}}";

    /** The page's data_back calls since the last clear, quotes unescaped. */
    static String data_back() {
        // Keeps only lines that begin with the data_back call and turns escaped \" into ", so
        // fragments such as "step":3456 match as plain JSON.
        StringBuilder b = new StringBuilder();
        for (String line : js().split("\n")) {
            if (line.startsWith("javascript:data_back(")) b.append(line.replace("\\\"", "\"")).append('\n');
        }
        return b.toString();
    }

    @Test
    public void each_sync_call_reaches_the_page_and_the_site() throws Exception {
        connected();
        readings(READINGS);
        // Each row holds the bridge method, the fragment expected in data_back, then any
        // arguments; only run_heart_rate has one, "true", taken by copyOfRange from index 2.
        String[][] calls = {
                {"get_sportget_sport", "\"step\":3456"}, {"synctime", "\"kind\":\"time\""},
                {"get_heart_rate", "\"hrRate\":72"}, {"get_heart_rate_history", "\"hrRate\":65"},
                {"get_bp", "\"bpHp\":118"}, {"get_bo", "\"bo\":98"}, {"get_sleep", "\"sleepTime\":400"},
                {"run_bp", "\"bpHp\":121"}, {"run_heart_rate", "\"kind\":\"heart_rate_test\",\"on\":true", "true"}};
        for (String[] c : calls) {
            urls.clear();
            page(c[0], (Object[]) Arrays.copyOfRange(c, 2, c.length));
            idle();
            assertTrue(c[0] + ": " + data_back(), data_back().contains(c[1]));
        }
        // Uploads are awaited, not asserted at once; blood oxygen and sleep history must each
        // reach the site exactly once.
        await(() -> uploaded("\"bo\":98").size() == 1 && uploaded("\"sleepTime\":400").size() == 1);
        Map<String, String> bo = uploaded("\"bo\":98").get(0);
        // equipment, device_mac and userid joined with "|" must read lorretra, MAC, USER.
        assertEquals("lorretra|" + MAC + "|" + USER, bo.get("equipment") + "|" + bo.get("device_mac") + "|" + bo.get("userid"));

        urls.clear();
        page("all_update_date");
        idle();
        // all_update_date alone yields eight data_back lines and then shows status box 2.
        assertEquals(8, data_back().split("\n").length);
        assertTrue(js().contains("javascript:status_box_show(2);"));
    }

    @Test
    public void watch_notifications_history_and_actions_take_the_same_path() throws Exception {
        connected();
        urls.clear();
        // One batch with three events: a heart-rate notify and a sleep history entry, both
        // expected in data_back, and action 900, expected to produce stop_heart_rate.
        readings("{'events':[{'notify':'heart_rate','data':{'hrRate':88}},{'history':'sleep','data':{'sleepTime':380}},"
                + "{'action':900}]}");
        later(1);
        assertTrue(data_back().contains("\"hrRate\":88"));
        assertTrue(data_back().contains("\"sleepTime\":380"));
        assertTrue(js().contains("javascript:stop_heart_rate();"));
        await(() -> uploaded("\"hrRate\":88").size() == 1 && uploaded("\"sleepTime\":380").size() == 1);
    }

    @Test
    public void history_comes_from_the_site_and_tongji_opens_statistics() throws Exception {
        // Heart-rate history goes to the measure URL first, Base64 encoded without line wraps, so
        // the page's later request finds it for this MAC and user.
        String data = Base64.encodeToString("{\"hrRate\":70}".getBytes("utf-8"), Base64.NO_WRAP);
        new HttpUtils().sendGet(getParam.dataUploadUrl_measure, new JSONObject().put("equipment", "lorretra")
                .put("device_mac", MAC).put("userid", USER).put("data", data));
        open();
        urls.clear();
        // The answer comes through get_heart_rate_data_back with escaped quotes, so the check
        // looks for \"hrRate\":70.
        page_bg("get_heart_rate_data");
        idle();
        String back = js();
        assertTrue(back, back.startsWith("javascript:get_heart_rate_data_back(") && back.contains("\\\"hrRate\\\":70"));

        // tongji with "bp_7" opens webview_box at medical/history_data_mmhg.html with day=7 and
        // the user's id.
        page("tongji", "bp_7");
        Intent stats = shadowOf(app).getNextStartedActivity();
        assertEquals(webview_box.class.getName(), stats.getComponent().getClassName());
        assertEquals(getParam.mainUrl + "medical/history_data_mmhg.html?day=7&userid=" + USER, stats.getStringExtra("url"));
    }
}
