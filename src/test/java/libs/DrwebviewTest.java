/*
 * Exercises webview_box's link routing, its load-error page and the calls of its "jstojava" page
 * bridge under Robolectric. setUp clears the shared singletons and opens a fresh screen on a site
 * page. route() passes a URL to shouldOverrideUrlLoading and reports whether it was overridden
 * together with the next started intent. That intent is shown either as the short class name plus
 * its "toobar" extra, or as the action plus its data. toast() and shared() wrap bridge calls whose
 * effect is a toast or a share chooser. Most checks compare compact joined strings, so that one
 * assertion covers several fields.
 */
package libs;

import android.app.AlertDialog;
import android.content.*;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.Teltetec.webview_box;
import com.TangJian.TelteTec.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static libs.TestState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrwebviewTest {
    private webview_box box;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Without reset, SysApplication, SQLiteOpenHelper and drwebview.nowurl_ would carry state
        // over from an earlier test in the same sandbox.
        reset();
        box = open(webview_box.class, getParam.mainUrl + "page.html");
        web = web(box);
    }

    /** tapped link: "override|screen:toobar" or "override|action:data" */
    private String route(String url) {
        boolean over = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Intent i = shadowOf(box).getNextStartedActivity();
        // The package is stripped by replaceAll. For example, a started webview_box with toobar
        // "true" gives "true|webview_box:true", and a dial intent gives "true|DIAL:tel:10086".
        // When nothing is started, only "true|" or "false|" remains.
        return over + "|" + (i == null ? "" : i.getComponent() != null
                ? i.getComponent().getClassName().replaceAll(".*\\.", "") + ":" + i.getStringExtra("toobar")
                : i.getAction().replace("android.intent.action.", "") + ":" + i.getDataString());
    }

    private String toast(String method, Object arg) throws Exception {
        js(box, method, arg);
        // The toast is posted to the main looper, so the looper is run before the latest toast is
        // read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** the share chooser's "subject|text" */
    private String shared(String json) throws Exception {
        js(box, "share", json);
        // The started intent is the chooser; the send intent with subject and text is carried
        // inside it as EXTRA_INTENT.
        Intent send = shadowOf(box).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // a link opens a new screen; notarget=1 stays
    @Test
    public void linkOpensNewScreenOrStaysInPlace() {
        assertEquals("true|webview_box:true", route("h/news.html?id=3"));
        assertEquals("false|", route("h/news.html?id=3&notarget=1"));
    }

    // every link rule; the 404 page
    @Test
    public void linkRules() {
        // The rules are pairs of a link and its expected route string, checked two at a time
        // below. Both "tel:" forms dial the same number, and local or foreign pages that return
        // "false|" load in place.
        String[] rules = {"tel:10086", "true|DIAL:tel:10086", "tel://10086", "true|DIAL:tel:10086", "javascript:go()", "false|", "qq.com/x", "false|",
                "login.html", "false|", "a?qq_login=1", "false|", "index2/index.html", "false|",
                "QQConnect/callback.php", "false|", "QQConnect/oauth.php", "true|webview_box:false",
                "course_content.html", "true|webview_box_sports_video:null", "plan/fit_sport_.html", "true|webview_box_lbs:false",
                "plan/plan_complete.html", "false|", "diet_userdata.html", "true|webview_box_member:false",
                "perfect_data.html", "true|webview_box_member:false", "a?target=_self", "false|",
                "https://wx.tenpay.com/pay", "false|", "weixin://wap/pay?id=1", "true|VIEW:weixin://wap/pay?id=1",
                "h.alipay.com/platformapi/startapp", "true|VIEW:h.alipay.com/platformapi/startapp", "h.alipay.com/cashier", "false|",
                "a?target=_blank&notarget=0", "true|webview_box:true", "a?notarget=0", "true|", getParam.mainUrl + "page.html", "true|"};
        for (int i = 0; i < rules.length; i += 2) assertEquals(rules[i], rules[i + 1], route(rules[i]));
        assertEquals("0", new global(box).get_cookie("avatar_filename"));

        // load error: 404 page with the way back
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://h/page.html");
        // Error -2 loads the bundled 404 page with notarget=1 and the failing URL percent-encoded
        // as "url". That is why the colon of getParam.site appears as %3A.
        assertEquals("file:///android_asset/templates/error/404.html?notarget=1&url=http%3A%2F%2F" + getParam.site.replace(":", "%3A") + "%2Fpage.html", loaded(box));
        route("h/b?x=1");  // after a link the page goes back to that link
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "h/b?x=1");
        assertTrue(loaded(box).endsWith("&url=h%2Fb%3Fx%3D1"));
    }

    // a page of another site loads without the bridge, the site's own pages with it; only they may locate
    @Test
    public void onlyOwnPagesGetTheBridge() {
        // The pages are pairs of a URL and whether the jstojava bridge is still attached after
        // routing to it. Site pages and bundled asset pages keep it; the payment and qq.com pages
        // lose it.
        String[] pages = {"https://wx.tenpay.com/pay", "false", getParam.mainUrl + "a.html?notarget=1", "true", "http://qq.com/x", "false", "file:///android_asset/index3/index.html?target=_self", "true"};
        for (int i = 0; i < pages.length; i += 2) {
            route(pages[i]);
            assertEquals(pages[i], pages[i + 1], String.valueOf(shadowOf(web).getJavascriptInterface("jstojava") != null));
        }
        // allowsLocation reports the allow flag passed to the geolocation callback: a foreign
        // origin is refused and the site's own is granted.
        assertEquals(false, allowsLocation(web, "http://other.example/"));
        assertEquals(true, allowsLocation(web, getParam.mainUrl));
    }

    // the page's utility calls
    @Test
    public void bridgeUtilities() throws Exception {
        assertEquals("✔复制成功", toast("copy", "abc"));
        assertEquals("abc", ((ClipboardManager) box.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("hello", toast("textbox", "hello"));
        // The first toast is not idled before the second call, so showedToast confirms that the
        // earlier text was still shown on its own.
        js(box, "textbox", "one");  // two calls in a row: each shows its own text
        assertEquals("two", toast("textbox", "two"));
        assertTrue(ShadowToast.showedToast("one"));
        // The test build reports version code 1 and version name "1.0".
        assertEquals("1|1.0", js(box, "mygetVersion") + "|" + js(box, "mygetVersionName"));
        js(box, "close_toobar");
        idle();
        assertEquals(View.GONE, box.findViewById(R.id.toobar).getVisibility());

        new global(box).set_cookie("avatar_filename", "uploads/1_a.png");
        assertEquals("uploads/1_a.png", js(box, "get_avatar_filename"));
        js(box, "clear_avatar_filename");
        assertEquals("", js(box, "get_avatar_filename"));

        // The pairs are a goY argument and the expected activity class under "com."; for example,
        // "v3" starts com.v3.ConnectActivity.
        String[] goY = {"lorretra", "lorretra.sdktest.lorretra_main", "v3", "v3.ConnectActivity", "quaridor_tp", "quaridor.tp", "quaridor_bp_a223", "quaridor.bp_a223"};
        for (int i = 0; i < goY.length; i += 2) {
            js(box, "goY", goY[i]);
            assertEquals("com." + goY[i + 1], shadowOf(box).getNextStartedActivity().getComponent().getClassName());
        }

        // The page's loose script-style JSON is accepted; the subject is the title, and the text
        // is the content followed by auth, a newline and the url.
        assertEquals("T|C by A\nhttp://h/s", shared("{url:'http://h/s',title:'T',content:'C',auth:' by A',image:''}"));

        webview_box top = open(webview_box.class, getParam.mainUrl + "b");  // close ends the page it is called on
        js(top, "close");
        assertTrue(top.isFinishing() && !box.isFinishing());
        com.Teltetec.webview_box_index home = open(com.Teltetec.webview_box_index.class, "");
        for (android.app.Activity a : new android.app.Activity[]{box, home}) {  // the map starts once, from the page's screen
            shadowOf(a).clearNextStartedActivities();
            // The ampersand checks that the place name comes back intact, as both title and
            // content, after the map URI's query is decoded.
            js(a, "baidu_addr", "22.5", "114.0", "深圳 A&B");
            android.net.Uri map = shadowOf(a).getNextStartedActivity().getData();
            assertEquals("baidumap|22.5,114.0|深圳 A&B|深圳 A&B|on", map.getScheme() + "|" + map.getQueryParameter("location") + "|"
                    + map.getQueryParameter("title") + "|" + map.getQueryParameter("content") + "|" + map.getQueryParameter("traffic"));
            // A second started intent would mean the map was launched twice.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        js(home, "goback");
        assertTrue(home.isFinishing());
    }

    // goback closes the page screen, and a sports-video screen when one is open
    @Test
    public void gobackWithAndWithoutVideoScreen() throws Exception {
        // Clearing the static Sports_video field means goback has no video screen to close.
        // Opening one afterwards sets it again, so goback on the top page also finishes that
        // screen.
        java.lang.reflect.Field video = com.Teltetec.webview_box_sports_video.class.getDeclaredField("Sports_video");
        video.setAccessible(true);
        video.set(null, null);
        js(box, "goback");
        assertTrue(box.isFinishing());
        com.Teltetec.webview_box_sports_video v = open(com.Teltetec.webview_box_sports_video.class, "file:///android_asset/sport/start_video.html");
        webview_box top = open(webview_box.class, getParam.mainUrl + "b");
        js(top, "goback");
        assertTrue(top.isFinishing() && v.isFinishing());
    }

    // clearcache empties the WebView's cache and the app's cache folder
    @Test
    public void clearcacheClearsCaches() throws Exception {
        java.io.File cached = new java.io.File(box.getCacheDir(), "page.bin");
        assertTrue(cached.createNewFile());
        js(box, "clearcache");
        idle();
        // clearcache toasts once it has deleted the files under getCacheDir and called clearCache
        // on the WebView.
        assertEquals("操作完成", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        assertTrue(shadowOf(web).wasClearCacheCalled());
    }

    // empty copy fails, share defaults, gps state and dialog
    @Test
    public void bridgeRules() throws Exception {
        assertEquals("×复制错误", toast("copy", new String("")));  // the page's strings arrive as new objects
        // An empty title falls back to "TelteTec" and an empty url to getParam.mainUrl, while an
        // empty auth adds nothing to the content.
        assertEquals("TelteTec|C\n" + getParam.mainUrl, shared("{url:'',title:'',content:'C',auth:'',image:''}"));

        ShadowLocationManager lm = shadowOf((LocationManager) box.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both the GPS and network providers off, is_open_gps is false; turning on the
        // network provider alone makes it true.
        assertEquals(false, js(box, "is_open_gps"));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, js(box, "is_open_gps"));

        js(box, "check_gps");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button of the check_gps dialog opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(box).getNextStartedActivity().getAction());
    }
}
