package com.Teltetec;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.TangJian.TelteTec.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import libs.TestState;
import site.SiteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    // M1: without a member the splash counts down, shows the version and opens home after about 2 s
    @Test
    public void splashCountsDownThenOpensHome() throws Exception {
        long start = System.currentTimeMillis();
        index splash = Robolectric.buildActivity(index.class).setup().get();
        assertEquals("1", ((TextView) splash.findViewById(R.id.daoshu_text)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.versionName)).getText().toString());

        TestState.waitFor(() -> "0".equals(((TextView) splash.findViewById(R.id.daoshu_text)).getText().toString()));
        assertFalse(splash.isFinishing());
        TestState.waitFor(splash::isFinishing);
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertTrue(splash.isFinishing());
        assertEquals(webview_box_index.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    // M1: with a member the splash counts the days since sportday and shows the avatar fetched from the site
    @Test
    public void memberSplashShowsDayAndAvatar() throws Exception {
        SiteServer.start_from_setting();
        String avatar = TestState.siteUpload(TestState.png());
        String threeDaysAgo = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        TestState.member(RuntimeEnvironment.getApplication(), "42", avatar, threeDaysAgo);

        index splash = Robolectric.buildActivity(index.class).setup().get();
        assertEquals("第3天", ((TextView) splash.findViewById(R.id.textView20)).getText().toString());
        ImageView img = (ImageView) splash.findViewById(R.id.imageView9);
        TestState.waitFor(() -> img.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, img.getVisibility());
        assertEquals(40, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        TestState.waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
    }
}
