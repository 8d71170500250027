/*
 * Exercises the sports video page's bridge calls against Robolectric's DownloadManager shadow and
 * a real downloads folder. setUp mounts external storage, grants write access, creates
 * Download/Teltetec/sports/video and opens start_video.html. Each download test enqueues with
 * start_down, sets the shadow request's status and broadcasts ACTION_DOWNLOAD_COMPLETE. It then
 * checks the files, named from the first two arguments and the name (such as 1_2_run with .tmp or
 * .mp4), and the javascript: URL loaded back into the page. The other test checks sendPost through
 * the site stub and which activity each link opens.
 */
package com.Teltetec;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import libs.*;
import site.SiteServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static libs.TestState.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SportsVideoTest {
    private webview_box_sports_video video;
    private File dir;
    private ShadowDownloadManager dm;

    @Before
    public void setUp() throws Exception {
        reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder is created before the page opens so tests can place .tmp and .mp4 files there
        // directly.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Teltetec/sports/video");
        dir.mkdirs();
        video = open(webview_box_sports_video.class, "file:///android_asset/sport/start_video.html");
        // Shadow of the activity's DownloadManager, used to read, change and count enqueued
        // requests.
        dm = shadowOf((DownloadManager) video.getSystemService("download"));
    }

    /**
     * Waits until the page's last loaded URL equals js, then asserts it.
     */
    private void page(String js) throws Exception {
        waitFor(() -> js.equals(loaded(video)));
        assertEquals(js, loaded(video));
    }

    // download to .tmp, progress to the page, done: .mp4
    @Test
    public void downloadProgressThenFinish() throws Exception {
        js(video, "start_down", "1", "2", "0", "run", "video/run.mp4");
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(video.download.mTaskId));
        // The source is mainUrl plus the relative path, and the destination is the .tmp name
        // 1_2_run.tmp.
        assertEquals(getParam.mainUrl + "video/run.mp4", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/Download/Teltetec/sports/video/1_2_run.tmp"));

        // Robolectric leaves a new request at 0 (system: pending): rerun its first status check
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(100);
        // checkDownloadStatus is private, so reflection reruns it once: 100 of 200 bytes gives 100
        // × 100 / 200 = 50, sent as update_progress(50).
        Method check = Download.class.getDeclaredMethod("checkDownloadStatus");
        check.setAccessible(true);
        check.invoke(video.download);
        page("javascript:update_progress(50)");

        assertTrue(new File(dir, "1_2_run.tmp").createNewFile());
        // No swim file (1_3) exists yet, so is_files answers -1 even while another video's .tmp is
        // present.
        assertEquals(-1, js(video, "is_files", "1", "3", "0", "swim"));  // another video, mid-download
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // On completion the .tmp is renamed to .mp4 and the page gets down_finish().
        getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        page("javascript:down_finish()");
        assertTrue(new File(dir, "1_2_run.mp4").exists() && !new File(dir, "1_2_run.tmp").exists());
    }

    // stop ends a download; file state, path; stored video: done at once; no permission: down_re
    @Test
    public void downloadRules() throws Exception {
        js(video, "start_down", "1", "5", "0", "walk", "video/walk.mp4");
        long task = video.download.mTaskId;
        assertTrue(new File(dir, "1_5_walk.tmp").createNewFile());
        shadowOf(dm.getRequest(task)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // stop_down removes the request even though it is already SUCCESSFUL, so the later
        // broadcast neither renames the file nor tells the page.
        js(video, "stop_down");
        assertNull(dm.getRequest(task));
        getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertFalse(new File(dir, "1_5_walk.mp4").exists() || "javascript:down_finish()".equals(loaded(video)));

        // new File(dir, "") is the existing folder itself, so nothing new appears and is_files
        // still gives -1. Adding the .tmp then gives 2, and the .mp4 gives 1 even with the .tmp
        // still present.
        for (String f : new String[]{"", "1_3_swim.tmp", "1_3_swim.mp4"}) {
            new File(dir, f).createNewFile();
            assertEquals(f.isEmpty() ? -1 : f.endsWith("tmp") ? 2 : 1, js(video, "is_files", "1", "3", "0", "swim"));
        }
        // set_video returns the full path of the stored .mp4.
        assertEquals(new File(dir, "1_3_swim.mp4").getPath(), js(video, "set_video", "1", "3", "swim"));

        // Because 1_3_swim.mp4 already exists, start_down reports down_finish() at once.
        js(video, "start_down", "1", "3", "0", "swim", "video/swim.mp4");
        page("javascript:down_finish()");
        shadowOf(getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js(video, "start_down", "1", "4", "0", "yoga", "video/yoga.mp4");
        page("javascript:down_re()");
        // A count of 0 also shows that neither the stored swim video nor the denied yoga video was
        // enqueued.
        assertEquals(0, dm.getRequestCount());
    }

    // sendPost hands the site's reply back; link routing
    @Test
    public void sendPostAndLinks() throws Exception {
        SiteServer site = site();
        // The form body is posted to the site's location address. The stored row holds the decoded
        // city, and the reply string is passed to the page as got(quoted reply).
        String reply = (String) js(video, "sendPost", getParam.location, "lat=22.5&city=%E6%B7%B1%E5%9C%B3", "got");
        assertEquals("0", new JSONObject(reply).getString("error"));
        Map<String, String> stored = site.stored("location").get(0);
        assertEquals("22.5|深圳", stored.get("lat") + "|" + stored.get("city"));
        page("javascript:got(" + JSONObject.quote(reply) + ")");

        // Pairs of a link and the expected "activity|url". A start_video.html link opens
        // webview_box_sports_video on the asset copy with a query. Another page opens webview_box
        // with its url unchanged.
        String[] links = {"http://h/sport/start_video.html?catid=1&id=2&cg=3&calorie=4&total_time=5&fangan=6",
                "webview_box_sports_video|file:///android_asset/sport/start_video.html?catid=1&id=2&cg=3&calorid=4&total_time=5&fangan=6",
                "http://h/plan.html", "webview_box|http://h/plan.html"};
        for (int i = 0; i < links.length; i += 2) {
            // shouldOverrideUrlLoading returns true for both links, so an activity is started
            // instead of the web view loading the link itself.
            assertTrue(shadowOf(web(video)).getWebViewClient().shouldOverrideUrlLoading(web(video), links[i]));
            Intent next = shadowOf(video).getNextStartedActivity();
            assertEquals(links[i + 1], next.getComponent().getShortClassName().replaceAll(".*\\.", "") + "|" + next.getStringExtra("url"));
        }
        js(video, "gourl", "http://other.example/x");  // another site's page loads without the bridge
        assertNull(shadowOf(web(video)).getJavascriptInterface("jstojava"));
    }

    // a failed download tells the page
    @Test
    public void failedDownloadReportsError() throws Exception {
        js(video, "start_down", "1", "6", "0", "ski", "video/ski.mp4");
        // The FAILED status must be set before the broadcast, since completion handling reads it
        // then.
        shadowOf(dm.getRequest(video.download.mTaskId)).setStatus(DownloadManager.STATUS_FAILED);
        getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        page("javascript:down_error()");
    }
}
