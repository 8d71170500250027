package com.lorretra;

import static libs.TestState.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.lorretra.sdk.Watch;
import com.lorretra.sdktest.lorretra_main;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import libs.SQLiteOpenHelper;
import libs.TestState;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;
import site.SiteServer;

/** Shared by the watch tests: a member, the site stand-in, a bonded watch, the pages' calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LorretraBase.Recording.class)
abstract class LorretraBase {
    static final String USER = "u6";
    static final String MAC = "AA:BB:CC:00:00:01";
    /** every URL any WebView loaded, in order */
    static final List<String> urls = Collections.synchronizedList(new ArrayList<>());

    /** ShadowWebView that also keeps each loaded URL. */
    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    Application app;
    SiteServer site;
    BluetoothDevice watch;
    lorretra_main main;

    @Before
    public void member_and_watch() throws Exception {
        TestState.reset();
        setting.phone_listener = null;
        urls.clear();
        app = RuntimeEnvironment.getApplication();
        site = TestState.site();
        TestState.member(app, USER, "", "1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        watch = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(watch).setName("X9 Pro");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bonded(watch);
    }

    static void bonded(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(devices)));
    }

    SQLiteDatabase db() {
        return SQLiteOpenHelper.getHelper(app).getWritableDatabase();
    }

    /** A watch bound earlier: the row lorretra_main keeps in lorretra_set. */
    void stored_bind(String mac) {
        db().execSQL("create table if not exists lorretra_set (id integer primary key,mac text,name text,date text,time text);");
        db().execSQL("replace into lorretra_set (id,mac,name) values (1,?,?);", new Object[]{mac, "X9 Pro"});
    }

    String stored_mac() {
        try (Cursor c = db().rawQuery("select mac from lorretra_set where id=1;", null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /** setval of the remind_setting row of that key for that mac, null when there is none. */
    String row(String key, String mac) {
        try (Cursor c = db().rawQuery("select setval from remind_setting where setkey=? and mac=?;", new String[]{key, mac})) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    lorretra_main open() {
        return open(new Intent(app, lorretra_main.class));
    }

    lorretra_main open(Intent intent) {
        main = Robolectric.buildActivity(lorretra_main.class, intent).setup().get();
        idle();
        return main;
    }

    /** Opens the watch screen with a bound watch and lets the reconnect scan end. */
    lorretra_main connected() {
        stored_bind(MAC);
        urls.clear();
        open();
        later(5);
        assertTrue(urls.contains("javascript:link_success();"));
        return main;
    }

    /** The readings file the watch stand-in reads. */
    void readings(String json) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "lorretra_watch.json"))) {
            out.write(new JSONObject(json).toString().getBytes("utf-8"));
        }
    }

    /** What the watch keeps for a kind of setting (null when never set). */
    static JSONObject kept(String kind) throws Exception {
        Field f = Watch.class.getDeclaredField("kept");
        f.setAccessible(true);
        Watch w = Watch.getInstance(RuntimeEnvironment.getApplication());
        return ((Map<String, JSONObject>) f.get(w)).get(kind);
    }

    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Calls a page bridge method by reflection, as the page's script would. */
    static Object call(WebView view, String bridge, String name, Object... args) throws Exception {
        try {
            return TestState.js(shadowOf(view), bridge, name, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** A call of the watch page's bridge "jstojava2". */
    Object page(String name, Object... args) throws Exception {
        return call(main.box, "jstojava2", name, args);
    }

    /** The same, from another thread, as WebView's bridge thread calls it (for calls that go to the site). */
    void page_bg(String name, Object... args) throws Exception {
        Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                page(name, args);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        t.start();
        t.join();
        if (failed[0] != null) throw failed[0];
    }

    /** The javascript: calls loaded since the last clear, joined by newlines. */
    static String js() {
        StringBuilder b = new StringBuilder();
        synchronized (urls) {
            for (String u : urls) {
                if (u.startsWith("javascript:")) b.append(u).append('\n');
            }
        }
        return b.toString();
    }

    /** The readings the site stored from measure uploads whose data contains the text. */
    List<Map<String, String>> uploaded(String text) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : site.stored("measure")) {
            if (m.get("data").contains(text)) out.add(m);
        }
        return out;
    }
}
