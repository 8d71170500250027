package libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared test steps; reset() renews the app's singletons, which outlive a test in the sandbox. */
public class TestState {
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{SysApplication.class, SQLiteOpenHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        drwebview.nowurl_ = "";
    }

    /** member row 1, as login stores it */
    public static void member(Context context, String userid, String avatar, String sportday) {
        SQLiteOpenHelper helper = SQLiteOpenHelper.getHelper(context);
        helper.onCreate(helper.getWritableDatabase());
        helper.getWritableDatabase().execSQL("replace into member (id,userid,username,auth,nickname,avatar,sportday) values (1,?,?,?,?,?,?);",
                new Object[]{userid, "u" + userid, "auth", "nick", avatar, sportday});
    }

    /** member row 1 with only the userid */
    public static void member(Context context, String userid) {
        SQLiteOpenHelper.getHelper(context).getWritableDatabase()
                .execSQL("replace into member (id,userid) values (1,?);", new Object[]{userid});
    }

    /** The site stand-in, running and emptied. */
    public static SiteServer site() {
        SiteServer site = SiteServer.start_from_setting();
        site.clear();
        return site;
    }

    public static <T extends Activity> T open(Class<T> screen, String url) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("url", url)).setup().get();
    }

    public static WebView web(Activity a) {
        return a.findViewById(R.id.WebView);
    }

    /** A link to another site loads in place without the page bridge; a page of the site's own gets it back. */
    public static void ownPagesOnly(WebView w, String bridge) {
        for (String url : new String[]{"http://other.example/x", getParam.mainUrl + "b.html"}) {
            shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
            assertEquals(url, url.startsWith(getParam.mainUrl), shadowOf(w).getJavascriptInterface(bridge) != null);
        }
    }

    /** The page's answer to a location request from origin; null when it gives none. */
    public static Boolean allowsLocation(WebView w, String origin) {
        Boolean[] allowed = {null};
        shadowOf(w).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
        return allowed[0];
    }

    /** gourl from another thread, as the bridge thread calls it: the page loads only once the main thread runs. */
    public static void gourlOffUiThread(WebView w, String to) throws Exception {
        String before = shadowOf(w).getLastLoadedUrl();
        Thread t = new Thread(() -> { try { js(w, "gourl", to); } catch (Exception e) { } });
        t.start();
        t.join();
        assertEquals(before, shadowOf(w).getLastLoadedUrl());
        idle();
        assertEquals(to, shadowOf(w).getLastLoadedUrl());
    }

    public static String loaded(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** Calls the page bridge "jstojava" as the page would. */
    public static Object js(Activity a, String name, Object... args) throws Exception {
        return js(web(a), name, args);
    }

    public static Object js(WebView webView, String name, Object... args) throws Exception {
        return js(shadowOf(webView), "jstojava", name, args);
    }

    /** Calls a method of the page bridge of that name by reflection, as the page's script would. */
    public static Object js(ShadowWebView webView, String bridgeName, String method, Object... args) throws Exception {
        Object bridge = webView.getJavascriptInterface(bridgeName);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Uploads a file to the site; answers the stored name. */
    public static String siteUpload(byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(getParam.mainUrl + "index.php?m=member&c=data_api&a=upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\n".getBytes());
            out.write(data);
            out.write("\r\n--b0--\r\n".getBytes());
        }
        return new String(c.getInputStream().readAllBytes());
    }

    /** Runs the main looper until done (background threads go on meanwhile). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads talk to the site); fails after 5 s. */
    public static void await(BooleanSupplier c) throws InterruptedException {
        await(TestState::idle, c);
    }

    /** The same, with step running the main looper. */
    public static void await(Runnable step, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            step.run();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
