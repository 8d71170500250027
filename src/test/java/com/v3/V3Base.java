package com.v3;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.webkit.WebView;

import com.htsmart.wristband.performer.BandPerformer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import libs.TestState;
import libs.global;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import site.SiteServer;

/** Shared by the v3 band tests: a member, the site stand-in, a bonded band, the open screen. */
abstract class V3Base {
    static final String USER = "u7";
    static final String BAND = "11:22:33:44:55:66";
    static final String BAND_FILE = "{\"readings\":[{\"addTime\":\"2026-12-17 08:00:00\",\"hrRate\":\"72\"},"
            + "{\"addTime\":\"2026-12-17 08:05:00\",\"bpHp\":\"118\",\"bpLp\":\"78\"},"
            + "{\"addTime\":\"2026-12-17 07:00:00\",\"sleep\":\"420\"}],"
            + "\"alarms\":[{\"time\":\"07:30\",\"repeat\":\"1111100\",\"enable\":true}],"
            + "\"heart_rate\":{\"hrRate\":\"75\"},\"bp\":{\"bpHp\":\"121\",\"bpLp\":\"81\"}}";

    SiteServer site;
    ConnectActivity a;
    ShadowWebView w;
    /** the javascript: calls the page received, in order */
    final List<String> js = new ArrayList<>();
    /** the URL the screen loaded first */
    String page;

    @Before
    public void member_and_band() throws Exception {
        site = TestState.site();
        TestState.member(RuntimeEnvironment.getApplication(), USER);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.<BluetoothDevice>singleton(ShadowBluetoothDevice.newInstance(BAND)));
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), BandPerformer.READINGS_FILE));
        out.write(BAND_FILE.getBytes("utf-8"));
        out.close();
    }

    void cookie(String key, String value) {
        new global(RuntimeEnvironment.getApplication()).set_cookie(key, value);
    }

    String cookie(String key) {
        return new global(RuntimeEnvironment.getApplication()).get_cookie(key);
    }

    /** Opens the screen and lets its page finish loading (which checks the connection). */
    void open() {
        a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        WebView v = TestState.web(a);
        w = shadowOf(v);
        page = w.getLastLoadedUrl();
        forget();
        w.getWebChromeClient().onProgressChanged(v, 100);
        drain();
    }

    /** Opens the screen with the band stored and connected; the page calls so far are dropped. */
    void open_connected() {
        cookie(ConnectActivity.BAND_MAC, BAND);
        open();
        js.clear();
    }

    /** Runs the main looper task by task, noting every URL the page is given. */
    void drain() {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        while (!l.isIdle()) {
            l.runOneTask();
            if (w.getLastLoadedUrl() != null) {
                js.add(w.getLastLoadedUrl());
                forget();
            }
        }
    }

    /** Clears the WebView's last URL (ShadowWebView keeps only that), so repeated calls are all seen. */
    private void forget() {
        try {
            Field f = ShadowWebView.class.getDeclaredField("lastUrl");
            f.setAccessible(true);
            f.set(w, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** the page's last javascript: call */
    String last() {
        return js.isEmpty() ? null : js.get(js.size() - 1);
    }

    void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        drain();
    }

    /** Calls a jstojava2 method by reflection, as the page's script would, then runs the looper. */
    void call(String name, String... args) throws Exception {
        TestState.js(w, "jstojava2", name, (Object[]) args);
        drain();
    }

    /** the page calls starting with prefix */
    List<String> js(String prefix) {
        List<String> r = new ArrayList<>();
        for (String s : js) if (s.startsWith(prefix)) r.add(s);
        return r;
    }

    /** Runs the main looper until the condition holds (uploads run on their own threads). */
    void await(BooleanSupplier c) throws InterruptedException {
        TestState.await(this::drain, c);
    }
}
