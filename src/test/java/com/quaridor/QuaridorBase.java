package com.quaridor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;

import java.util.function.BooleanSupplier;

import libs.TestState;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import site.SiteServer;

/** Shared by the Quaridor meter tests: a logged-in member, the site stand-in, bridge calls. */
abstract class QuaridorBase {
    static final String USER = "u8";
    SiteServer site;

    @Before
    public void member() {
        site = TestState.site();
        TestState.member(RuntimeEnvironment.getApplication(), USER);
    }

    static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.setting_webview));
    }

    /** Calls a jstojava method by reflection, as the page's script would. */
    static void call(ShadowWebView w, String name, String... args) throws Exception {
        TestState.js(w, "jstojava", name, (Object[]) args);
    }

    /** The WebView engine's end-of-load callback for the page the screen loaded. */
    static void pageFinished(Activity a) {
        WebView v = a.findViewById(R.id.setting_webview);
        shadowOf(v).getWebViewClient().onPageFinished(v, "file:///android_asset/quaridor/page.html");
    }

    /** gourl from another thread, as the bridge thread calls it: the page loads on the UI thread. */
    static void gourlOffUiThread(Activity a) throws Exception {
        TestState.gourlOffUiThread(a.findViewById(R.id.setting_webview), "file:///android_asset/quaridor/tp.html?go=1");
    }

    static BooleanSupplier loaded(ShadowWebView w, String prefix) {
        return () -> w.getLastLoadedUrl() != null && w.getLastLoadedUrl().startsWith(prefix);
    }
}
