package libs;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Teltetec.webview_box;
import com.TangJian.TelteTec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrwebviewTest {
    private webview_box box;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), webview_box.class)
                .putExtra("url", "http://h/page.html").putExtra("toobar", "true");
        box = Robolectric.buildActivity(webview_box.class, i).setup().get();
        web = (WebView) box.findViewById(R.id.WebView);
    }

    /** what a tapped link does: "override|started screen:toobar" or "override|action:data" */
    private String route(String url) {
        boolean over = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Intent i = shadowOf(box).getNextStartedActivity();
        String to = i == null ? "" : i.getComponent() != null
                ? i.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + i.getStringExtra("toobar")
                : i.getAction() + ":" + i.getDataString();
        assertTrue(i == null || i.getComponent() == null || url.equals(i.getStringExtra("url")));
        return over + "|" + to;
    }

    // M6: a plain link opens a new screen with the top bar; notarget=1 loads in place
    @Test
    public void linkOpensNewScreenOrStaysInPlace() {
        assertEquals("true|webview_box:true", route("http://h/news.html?id=3"));
        assertEquals("false|", route("http://h/news.html?id=3&notarget=1"));
    }

    // M6: every branch of the link rules
    @Test
    public void linkRules() {
        String[][] rules = {
                {"tel:10086", "true|android.intent.action.DIAL:tel:10086"},
                {"javascript:go()", "false|"},
                {"http://ui.ptlogin2.qq.com/x", "false|"},
                {"http://h/member/login.html", "false|"},
                {"http://h/a.html?qq_login=1", "false|"},
                {"file:///android_asset/index2/index.html", "false|"},
                {"http://h/QQConnect/callback.php?code=1", "false|"},
                {"http://h/QQConnect/oauth.php", "true|webview_box:false"},
                {"http://h/course_content.html?id=1", "true|webview_box_sports_video:null"},
                {"http://h/plan/fit_sport_.html?id=1", "true|webview_box_lbs:false"},
                {"http://h/plan/plan_complete.html", "false|"},
                {"http://h/diet_userdata.html", "true|webview_box_member:false"},
                {"http://h/perfect_data.html", "true|webview_box_member:false"},
                {"http://h/a.html?target=_self", "false|"},
                {"https://wx.tenpay.com/pay?id=1", "false|"},
                {"weixin://wap/pay?prepayid=1", "true|android.intent.action.VIEW:weixin://wap/pay?prepayid=1"},
                {"https://m.alipay.com/platformapi/startapp?a=1", "true|android.intent.action.VIEW:https://m.alipay.com/platformapi/startapp?a=1"},
                {"https://m.alipay.com/cashier.htm", "false|"},
                {"http://h/a.html?target=_blank&notarget=0", "true|webview_box:true"},
                {"http://h/a.html?notarget=0", "true|"},
                {"http://h/page.html", "true|"},
        };
        for (String[] r : rules) {
            assertEquals(r[0], r[1], route(r[0]));
        }
        assertEquals("0", new global(box).get_cookie("avatar_filename"));
    }

    // M6: a load error shows the 404 page with the address to go back to
    @Test
    public void loadErrorShowsNotFoundPage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, -2, "offline", "http://h/page.html");
        assertEquals("file:///android_asset/templates/error/404.html?notarget=1&url=http%3A%2F%2Fh%2Fpage.html", shadowOf(web).getLastLoadedUrl());
        route("http://h/b.html?x=1");
        client.onReceivedError(web, -2, "offline", "http://h/b.html?x=1");
        assertEquals("file:///android_asset/templates/error/404.html?notarget=1&url=http%3A%2F%2Fh%2Fb.html%3Fx%3D1", shadowOf(web).getLastLoadedUrl());
    }

    // M7: the page's utility calls
    @Test
    public void bridgeUtilities() throws Exception {
        TestState.js(web, "copy", "abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", ((ClipboardManager) box.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("✔复制成功", ShadowToast.getTextOfLatestToast());
        TestState.js(web, "textbox", "hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals("1", TestState.js(web, "mygetVersion"));
        assertEquals("1.0", TestState.js(web, "mygetVersionName"));

        TestState.js(web, "close_toobar");
        assertEquals(View.GONE, box.findViewById(R.id.toobar).getVisibility());

        new global(box).set_cookie("avatar_filename", "uploads/1_a.png");
        assertEquals("uploads/1_a.png", TestState.js(web, "get_avatar_filename"));
        TestState.js(web, "clear_avatar_filename");
        assertEquals("", TestState.js(web, "get_avatar_filename"));

        String[][] screens = {{"lorretra", "com.lorretra.sdktest.lorretra_main"}, {"v3", "com.v3.ConnectActivity"},
                {"quaridor_tp", "com.quaridor.tp"}, {"quaridor_bp_a223", "com.quaridor.bp_a223"}};
        for (String[] s : screens) {
            TestState.js(web, "goY", s[0]);
            assertEquals(s[1], shadowOf(box).getNextStartedActivity().getComponent().getClassName());
        }

        TestState.js(web, "share", "{\"url\":\"http://h/s.html\",\"title\":\"T\",\"content\":\"C\",\"auth\":\" by A\",\"image\":\"\"}");
        Intent send = shadowOf(box).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("C by A\nhttp://h/s.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // M7: empty copy fails, share defaults, gps state and the gps dialog
    @Test
    public void bridgeRules() throws Exception {
        TestState.js(web, "copy", new String(""));  // the page's strings arrive as new objects
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("×复制错误", ShadowToast.getTextOfLatestToast());

        TestState.js(web, "share", "{\"url\":\"\",\"title\":\"\",\"content\":\"C\",\"auth\":\"\",\"image\":\"\"}");
        Intent send = shadowOf(box).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("TelteTec", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("C\n" + getParam.mainUrl, send.getStringExtra(Intent.EXTRA_TEXT));

        LocationManager lm = (LocationManager) box.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(false, TestState.js(web, "is_open_gps"));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, TestState.js(web, "is_open_gps"));

        TestState.js(web, "check_gps");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(box).getNextStartedActivity().getAction());
    }
}
