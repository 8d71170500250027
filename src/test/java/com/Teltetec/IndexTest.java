/*
 * Checks the splash activity index with and without a stored member. With none, the countdown goes
 * from 1 to 0 and the version label is shown. The activity finishes no sooner than 1900 ms after
 * start and starts webview_box_index, whose toolbar is GONE. With a member, it shows the day count
 * since the stored sport date and the avatar fetched from the site stub. reset() runs first in
 * each test so state from an earlier test does not change the outcome.
 */
package com.Teltetec;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import com.TangJian.TelteTec.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import site.SiteServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static libs.TestState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    // no member: countdown, version, home after about 2 s
    @Test
    public void splashCountsDownThenOpensHome() throws Exception {
        reset();
        long start = System.currentTimeMillis();
        index splash = Robolectric.buildActivity(index.class).setup().get();
        TextView count = splash.findViewById(R.id.daoshu_text);
        assertEquals("1", count.getText().toString());
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.versionName)).getText().toString());
        waitFor(() -> "0".equals(count.getText().toString()));
        // Reaching 0 does not close the activity; finishing is a separate, later step.
        assertFalse(splash.isFinishing());
        waitFor(splash::isFinishing);
        // The 1900 ms lower bound checks the roughly two-second wait without depending on exact
        // timer precision.
        assertTrue(splash.isFinishing() && System.currentTimeMillis() - start >= 1900);
        android.content.Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(webview_box_index.class.getName(), next.getComponent().getClassName());
        webview_box_index home = Robolectric.buildActivity(webview_box_index.class, next).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.toobar).getVisibility());
    }

    // member: days since sportday, avatar from the site
    @Test
    public void memberSplashShowsDayAndAvatar() throws Exception {
        reset();
        SiteServer.start_from_setting();
        String avatar = siteUpload(png());
        // The date is now minus 3 × 86400000 ms, formatted as yyyyMMdd, so the splash is expected
        // to show 第3天.
        String threeDaysAgo = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        member(RuntimeEnvironment.getApplication(), "42", avatar, threeDaysAgo);

        index splash = Robolectric.buildActivity(index.class).setup().get();
        assertEquals("第3天", ((TextView) splash.findViewById(R.id.textView20)).getText().toString());
        ImageView img = splash.findViewById(R.id.imageView9);
        // The avatar loads asynchronously, so the test waits for the ImageView to become visible
        // before reading its bitmap.
        waitFor(() -> img.getVisibility() == View.VISIBLE);
        // A width of 40 is expected from the png() image that was uploaded and stored as the
        // member's avatar.
        assertEquals(40, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
    }
}
