package com.v3;

import static org.junit.Assert.*;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V3HistoryTest extends V3Base {

    // a manual blood pressure goes through uiHandler 9 to the site and the page, then is in the history.
    @Test
    public void manualUploadReachesSiteAndPageAndHistory() throws Exception {
        open_connected();
        call("manual_upload", "bp", "{\"bpHp\":\"120\",\"bpLp\":\"80\"}");
        // The reading arrives inside a quoted string argument, so its keys show up with escaped
        // quotes in the javascript: URL.
        assertTrue(last(), last().startsWith("javascript:data_back(")
                && last().contains("\\\"bpHp\\\":\\\"120\\\""));
        // The upload runs off the main thread, so await keeps draining the looper until the site
        // holds exactly one row.
        await(() -> site.stored("measure").size() == 1);
        Map<String, String> m = site.stored("measure").get(0);
        assertEquals("v3", m.get("equipment"));
        assertEquals("80", new JSONObject(m.get("data")).getString("bpLp"));
        assertEquals("manual", new JSONObject(m.get("data")).getString("device_name"));

        call("get_bp_data");
        assertEquals(1, back().getInt("count"));
        assertEquals("120", back().getJSONArray("list").getJSONObject(0).getJSONObject("data").getString("bpHp"));
    }

    // Each history call answers its own kind of v3 reading; sleep now reaches this screen too.
    @Test
    public void historyCallsAnswerTheirKindFromTheSite() throws Exception {
        open_connected();
        call("sync_data");
        // sync_data uploads the three readings of BAND_FILE (heart rate, blood pressure, sleep),
        // so all three rows must be stored before history is asked for.
        await(() -> site.stored("measure").size() == 3);

        call("get_heart_rate_data");
        assertEquals("72", back().getJSONArray("list").getJSONObject(0).getJSONObject("data").getString("hrRate"));
        call("get_sleep_data");
        assertEquals("sleep", back().getString("kind"));
        assertEquals("420", back().getJSONArray("list").getJSONObject(0).getJSONObject("data").getString("sleep"));
        call("get_bo_data");
        // No blood-oxygen reading was ever uploaded, so the answer counts none.
        assertEquals(0, back().getInt("count"));
    }

    /** the site's answer the page last got through get_heart_rate_data_back */
    private JSONObject back() throws Exception {
        String u = last();
        assertTrue(u, u.startsWith("javascript:get_heart_rate_data_back("));
        // Cuts the prefix and the trailing ");" to leave a quoted script string, which nextValue
        // unquotes before it is parsed. For example, get_heart_rate_data_back("{\"count\":1}");
        // yields {"count":1}.
        String quoted = u.substring("javascript:get_heart_rate_data_back(".length(), u.length() - 2);
        return new JSONObject(new org.json.JSONTokener(quoted).nextValue().toString());
    }
}
