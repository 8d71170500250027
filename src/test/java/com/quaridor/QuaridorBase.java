package com.quaridor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import libs.SQLiteOpenHelper;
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
        site = SiteServer.start_from_setting();
        site.clear();
        SQLiteOpenHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("replace into member (id,userid) values (1,?);", new Object[]{USER});
    }

    static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.setting_webview));
    }

    /** Calls a jstojava method by reflection, as the page's script would. */
    static void call(ShadowWebView w, String name, String... args) throws Exception {
        Object bridge = w.getJavascriptInterface("jstojava");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, (Object[]) args);
                return;
            }
        }
        fail("no bridge method " + name);
    }

    /** Runs the main looper until the condition holds (background threads talk to the site). */
    static void await(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The WebView engine's end-of-load callback for the page the screen loaded. */
    static void pageFinished(Activity a) {
        WebView v = a.findViewById(R.id.setting_webview);
        shadowOf(v).getWebViewClient().onPageFinished(v, "file:///android_asset/quaridor/page.html");
    }

    static BooleanSupplier loaded(ShadowWebView w, String prefix) {
        return () -> w.getLastLoadedUrl() != null && w.getLastLoadedUrl().startsWith(prefix);
    }
}
