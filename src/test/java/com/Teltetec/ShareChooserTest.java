/*
 * Calls the share bridge method on the home page with a JSON string. Valid JSON starts an
 * ACTION_CHOOSER that wraps ACTION_SEND. Its subject is the title, and its text is content plus
 * auth, then a newline and the url. Malformed JSON starts no activity and shows the 分享失败 toast.
 */
package com.Teltetec;

import static com.Teltetec.LocationFix.*;
import static libs.TestState.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** share(json) on a drwebview page (the home page) opens Android's share chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareChooserTest {

    /**
     * member() resets state, grants permissions and stores member u31 before the activity is
     * built.
     */
    static webview_box_index home() throws Exception {
        member("u31");
        return Robolectric.buildActivity(webview_box_index.class).setup().get();
    }

    @Test
    public void shareOpensChooserWithTheText() throws Exception {
        webview_box_index home = home();
        // Drains any activities started while the home page opened, so the next one read can only
        // come from share.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        js(home, "share", "{\"url\":\"http://h.example/a/1.html\",\"title\":\"跑步\",\"content\":\"今天跑了5公里\","
                + "\"auth\":\" by 小王\",\"image\":\"\"}");

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("跑步", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The auth value keeps its leading space and is appended directly to content; the url
        // follows on its own line.
        assertEquals("今天跑了5公里 by 小王\nhttp://h.example/a/1.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void malformedJsonToastsFailure() throws Exception {
        webview_box_index home = home();
        while (shadowOf(home).getNextStartedActivity() != null) { }
        // The JSON has no closing brace, so parsing fails before any intent is built.
        js(home, "share", "{\"url\":\"http://h.example/\"");

        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
