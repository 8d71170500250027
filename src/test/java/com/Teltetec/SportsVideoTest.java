package com.Teltetec;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import libs.TestState;
import libs.getParam;
import site.SiteServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SportsVideoTest {
    private webview_box_sports_video video;
    private WebView web;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(Environment.getExternalStorageDirectory() + "/Teltetec/sports/video/");
        dir.mkdirs();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), webview_box_sports_video.class)
                .putExtra("url", "file:///android_asset/sport/start_video.html?catid=1&id=2");
        video = Robolectric.buildActivity(webview_box_sports_video.class, i).setup().get();
        web = (WebView) video.findViewById(R.id.WebView);
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    // M11: a download is queued to the .tmp file, its progress reaches the page, and when done it becomes the .mp4
    @Test
    public void downloadProgressThenFinish() throws Exception {
        TestState.js(web, "start_down", "1", "2", "0", "run", "video/run.mp4");
        DownloadManager dm = (DownloadManager) video.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(video.download.mTaskId));
        assertEquals(getParam.mainUrl + "video/run.mp4", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/Teltetec/sports/video/1_2_run.tmp"));

        // the system reports a new request as pending; Robolectric's stand-in leaves it at 0, so the
        // download's own first status check is run again once it is under way
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(100);
        Method check = video.download.getClass().getDeclaredMethod("checkDownloadStatus");
        check.setAccessible(true);
        check.invoke(video.download);
        TestState.waitFor(() -> "javascript:update_progress(50)".equals(loaded()));
        assertEquals("javascript:update_progress(50)", loaded());

        assertTrue(new File(dir, "1_2_run.tmp").createNewFile());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestState.waitFor(() -> "javascript:down_finish()".equals(loaded()));
        assertEquals("javascript:down_finish()", loaded());
        assertTrue(new File(dir, "1_2_run.mp4").exists());
        assertFalse(new File(dir, "1_2_run.tmp").exists());
    }

    // M11: a stored video finishes at once, no storage permission asks again, the file state and path
    @Test
    public void downloadRules() throws Exception {
        assertEquals(-1, TestState.js(web, "is_files", "1", "3", "0", "swim"));
        assertTrue(new File(dir, "1_3_swim.tmp").createNewFile());
        assertEquals(2, TestState.js(web, "is_files", "1", "3", "0", "swim"));
        assertTrue(new File(dir, "1_3_swim.mp4").createNewFile());
        assertEquals(1, TestState.js(web, "is_files", "1", "3", "0", "swim"));
        assertEquals(new File(dir, "1_3_swim.mp4").getPath(), TestState.js(web, "set_video", "1", "3", "swim"));

        TestState.js(web, "start_down", "1", "3", "0", "swim", "video/swim.mp4");
        TestState.waitFor(() -> loaded().startsWith("javascript:"));
        assertEquals("javascript:down_finish()", loaded());
        DownloadManager dm = (DownloadManager) video.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestState.js(web, "start_down", "1", "4", "0", "yoga", "video/yoga.mp4");
        TestState.waitFor(() -> loaded().equals("javascript:down_re()"));
        assertEquals("javascript:down_re()", loaded());
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    // M11: sendPost answers with the site's reply and hands it to the page; links open the video or a page screen
    @Test
    public void sendPostAndLinks() throws Exception {
        SiteServer site = SiteServer.start_from_setting();
        site.clear();
        String reply = (String) TestState.js(web, "sendPost", getParam.location, "lat=22.5&city=%E6%B7%B1%E5%9C%B3", "got");
        assertEquals("0", new JSONObject(reply).getString("error"));
        Map<String, String> stored = site.stored("location").get(0);
        assertEquals("22.5|深圳", stored.get("lat") + "|" + stored.get("city"));
        TestState.waitFor(() -> loaded().startsWith("javascript:got("));
        assertEquals("javascript:got(" + JSONObject.quote(reply) + ")", loaded());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://h/sport/start_video.html?catid=1&id=2&cg=3&calorie=4&total_time=5&fangan=6"));
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(webview_box_sports_video.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///android_asset/sport/start_video.html?catid=1&id=2&cg=3&calorid=4&total_time=5&fangan=6", next.getStringExtra("url"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://h/plan.html");
        next = shadowOf(video).getNextStartedActivity();
        assertEquals(webview_box.class.getName() + "|http://h/plan.html", next.getComponent().getClassName() + "|" + next.getStringExtra("url"));
    }
}
