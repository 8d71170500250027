/*
 * Checks the Quaridor blood-pressure screen. A reading sent through manual_upload must be echoed
 * by data_back, stored once on the site as quaridor equipment for the user, and returned by
 * get_data_back after the page finishes loading. Its instructions and bind buttons must open their
 * screens.
 */
package com.quaridor;

import static libs.TestState.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class QuaridorBpTest extends QuaridorBase {

    // a manual reading is echoed to the page, uploaded exactly once, and is in the history.
    @Test
    public void manualReadingIsUploadedOnceEchoedAndInHistory() throws Exception {
        bp_a223 a = Robolectric.buildActivity(bp_a223.class).setup().get();
        ShadowWebView w = web(a);
        assertEquals("file:///android_asset/quaridor/bp_a223.html", w.getLastLoadedUrl());

        // Values are strings inside the JSON, so the echo is matched in escaped form as
        // \"bpHp\":\"120\".
        call(w, "manual_upload", "bp", "{\"bpHp\":\"120\",\"bpLp\":\"80\",\"hrRate\":\"70\",\"ext\":\"\"}");
        await(loaded(w, "javascript:data_back("));
        assertTrue(w.getLastLoadedUrl(), w.getLastLoadedUrl().contains("\\\"bpHp\\\":\\\"120\\\""));

        await(() -> !site.stored("measure").isEmpty());
        // After the first upload lands, the sleep and empty await let any second upload arrive
        // too, so a size of 1 shows exactly one.
        Thread.sleep(300);
        await(() -> true);
        assertEquals(1, site.stored("measure").size());
        Map<String, String> m = site.stored("measure").get(0);
        assertEquals("quaridor", m.get("equipment"));
        assertEquals(USER, m.get("userid"));
        assertTrue(m.get("data"), m.get("data").contains("\"bpLp\":\"80\""));
        assertTrue(m.get("data"), m.get("data").contains("\"hrRate\":\"70\""));

        pageFinished(a);
        // This screen wraps its history answer in try{, unlike the thermometer page.
        await(loaded(w, "javascript:try{ get_data_back("));
        assertTrue(w.getLastLoadedUrl(), w.getLastLoadedUrl().contains("120"));
    }

    // The instructions and bind buttons open their screens; the instructions load shuoming.html;
    // gourl from the bridge thread loads on the UI thread.
    @Test
    public void instructionsAndBindOpenTheirScreens() throws Exception {
        bp_a223 a = Robolectric.buildActivity(bp_a223.class).setup().get();
        ShadowWebView w = web(a);
        ShadowActivity s = shadowOf(a);

        call(w, "shuoming");
        Intent help = s.getNextStartedActivity();
        assertEquals(bp_a223_shuoming.class.getName(), help.getComponent().getClassName());
        bp_a223_shuoming h = Robolectric.buildActivity(bp_a223_shuoming.class, help).setup().get();
        assertEquals("file:///android_asset/quaridor/shuoming.html", web(h).getLastLoadedUrl());
        // gourl is called off the UI thread for both the instructions screen and the main screen.
        gourlOffUiThread(h);
        gourlOffUiThread(a);

        call(w, "bind");
        // bind opens bp_a223_bind.
        assertEquals(bp_a223_bind.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
    }
}
