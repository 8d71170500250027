/*
 * Checks the Quaridor thermometer screen. A manual temperature must be echoed, uploaded with
 * device_name manual and device_number 2, and listed after the next page load. Shop, instructions
 * and medical/ links must leave for other screens, while other links stay in the WebView.
 * Malformed entries must throw with nothing echoed or stored.
 */
package com.quaridor;

import static libs.TestState.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;
import com.Teltetec.webview_box;

import java.util.Map;

import libs.getParam;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class QuaridorTpTest extends QuaridorBase {

    // a manual temperature is uploaded once, echoed, and listed after the next page load.
    @Test
    public void manualTemperatureIsUploadedEchoedAndListed() throws Exception {
        tp a = Robolectric.buildActivity(tp.class).setup().get();
        ShadowWebView w = web(a);
        assertEquals("file:///android_asset/quaridor/tp.html", w.getLastLoadedUrl());

        // The temperature is sent as a string, so the echo appears as escaped \"tnum\":\"36.6\".
        call(w, "manual_upload", "tp", "{\"tnum\":\"36.6\"}");
        await(loaded(w, "javascript:data_back("));
        assertTrue(w.getLastLoadedUrl().contains("\\\"tnum\\\":\\\"36.6\\\""));

        // Exactly one upload must arrive, carrying the fixed manual device fields.
        await(() -> site.stored("measure").size() == 1);
        Map<String, String> m = site.stored("measure").get(0);
        assertEquals("quaridor", m.get("equipment"));
        assertEquals("manual", m.get("device_name"));
        assertEquals("2", m.get("device_number"));
        assertEquals(USER, m.get("userid"));
        assertTrue(m.get("data"), m.get("data").contains("\"tnum\":\"36.6\""));

        pageFinished(a);
        await(loaded(w, "javascript:get_data_back("));
        assertTrue(w.getLastLoadedUrl(), w.getLastLoadedUrl().contains("36.6"));
    }

    // Shop, instructions and medical/ links leave the page for other screens; other links stay.
    @Test
    public void shopInstructionsAndMedicalLinksOpenScreens() throws Exception {
        tp a = Robolectric.buildActivity(tp.class).setup().get();
        ShadowWebView w = web(a);
        ShadowActivity s = shadowOf(a);

        call(w, "go_shop");
        Intent shop = s.getNextStartedActivity();
        assertEquals(webview_box.class.getName(), shop.getComponent().getClassName());
        // go_shop opens webview_box on the shop URL.
        assertEquals(getParam.shopUrl, shop.getStringExtra("url"));

        call(w, "shuoming");
        Intent help = s.getNextStartedActivity();
        assertEquals(bp_tp_shuoming.class.getName(), help.getComponent().getClassName());
        bp_tp_shuoming h = Robolectric.buildActivity(bp_tp_shuoming.class, help).setup().get();
        // This instructions screen loads shuoming2.html, not the blood-pressure screen's
        // shuoming.html.
        assertEquals("file:///android_asset/quaridor/shuoming2.html", web(h).getLastLoadedUrl());
        gourlOffUiThread(h);

        WebView view = a.findViewById(R.id.setting_webview);
        String link = getParam.mainUrl + "medical/report.html?id=3";
        // true means the WebView does not load the medical/ link itself; the whole link goes to
        // webview_box instead.
        assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(view, link));
        Intent med = s.getNextStartedActivity();
        assertEquals(webview_box.class.getName(), med.getComponent().getClassName());
        assertEquals(link, med.getStringExtra("url"));

        // A mainUrl link outside medical/ returns false, so the WebView loads it and no activity
        // starts.
        assertFalse(w.getWebViewClient().shouldOverrideUrlLoading(view, getParam.mainUrl + "other.html"));
        assertNull(s.getNextStartedActivity());
        libs.TestState.ownPagesOnly(view, "jstojava");
        gourlOffUiThread(a);
    }

    // A malformed or incomplete entry throws in the bridge: nothing is echoed or uploaded.
    @Test
    public void badEntryIsNeitherEchoedNorUploaded() throws Exception {
        tp a = Robolectric.buildActivity(tp.class).setup().get();
        ShadowWebView w = web(a);
        // Two bad inputs: text that is not JSON, and JSON without tnum; each must throw, which the
        // reflective call surfaces as InvocationTargetException.
        for (String bad : new String[]{"not json", "{\"temp\":\"36.6\"}"}) {
            try {
                call(w, "manual_upload", "tp", bad);
                fail("accepted " + bad);
            } catch (java.lang.reflect.InvocationTargetException expected) {
            }
        }
        // Time for stray work to land before checking that the URL is unchanged and nothing was
        // stored.
        Thread.sleep(200);
        await(() -> true);
        assertEquals("file:///android_asset/quaridor/tp.html", w.getLastLoadedUrl());
        assertTrue(site.stored("measure").isEmpty());
    }
}
