/*
 * Covers the remote camera screen takePhotos, the help screen and lorretra_main's page utility
 * calls. The camera test drives the surface callbacks and writes watch events into the readings
 * file, then counts the photos saved under PHOTOS. Its cleanup removes only what the test created.
 * The utilities test covers bridge and location limits, navigation intents, toasts, the clipboard
 * and share text.
 */
package com.lorretra;

import static libs.TestState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;
import com.Teltetec.webview_box;
import com.Teltetec.webview_box_lbs;
import com.v3.ConnectActivity;

import java.io.File;

import libs.getParam;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The remote camera, help and the watch page's utilities, share among them. */
public class LorretraScreensTest extends LorretraBase {
    /**
     * Photos land here, named Remote_ plus 14 digits and .JPG.
     */
    static final File PHOTOS = new File("/storage/emulated/0/Yijiaxun/x9/");

    Intent next() {
        // Pops the application's next started intent, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    static int photos() {
        // listFiles returns null for a missing folder, which counts as 0 photos.
        File[] saved = PHOTOS.listFiles((d, n) -> n.matches("Remote_\\d{14}\\.JPG"));
        return saved == null ? 0 : saved.length;
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        // Contents are deleted first because File.delete fails on a non-empty directory.
        for (int i = 0; in != null && i < in.length; i++) delete(in[i]);
        f.delete();
    }

    @Test
    public void remote_camera_takes_photos_on_button_and_watch() throws Exception {
        File made = PHOTOS;
        while (!made.getParentFile().exists()) made = made.getParentFile();
        boolean existed = PHOTOS.exists();
        // External storage is marked mounted so photos can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            connected();
            setting s = Robolectric.buildActivity(setting.class).setup().get();
            call(s.findViewById(R.id.setting_webview), "jstojava", "set_camera_notify");
            Intent camera = next();
            assertEquals(takePhotos.class.getName(), camera.getComponent().getClassName());
            takePhotos t = Robolectric.buildActivity(takePhotos.class, camera).setup().get();
            // lorretra_main keeps a reference to the open camera screen.
            assertSame(t, main.TakePhotos);
            SurfaceView view = t.findViewById(R.id.sView);
            // Robolectric creates no surface, so the callbacks are called by hand. Creating it
            // opens the camera and tells the watch.
            for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(view.getHolder());
            idle();
            assertEquals("OPEN_CAMERA_VIEW", kept("camera").getString("value"));
            // the screen goes to the background (the watch's shutter is then ignored) and comes back
            for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(view.getHolder());
            // Event 2581 arrives while the surface is destroyed; later(1) gives the readings file
            // time to be read.
            readings("{'events':[{'action':2581}]}");
            later(1);
            for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(view.getHolder());
            assertNotNull(takePhotos.camera);

            int before = photos();
            t.findViewById(R.id.takePhoto_button).performClick();
            // The click starts autofocus; a successful focus callback saves exactly one photo.
            shadowOf(takePhotos.camera).invokeAutoFocusCallback(true, takePhotos.camera);
            assertEquals(before + 1, photos());
            delete(PHOTOS);
            // After the folder is deleted, event 2581 from the watch shoots again, and the save
            // recreates the folder.
            readings("{'events':[{'action':2581}]}");
            later(1);
            shadowOf(takePhotos.camera).invokeAutoFocusCallback(true, takePhotos.camera);
            assertEquals(1, photos());

            t.findViewById(R.id.topbar_back).performClick();
            idle();
            assertEquals("CLOSE_CAMERA_VIEW", kept("camera").getString("value"));
            takePhotos again = Robolectric.buildActivity(takePhotos.class, camera).setup().get();
            // Event 2580 from the watch closes a newly opened camera screen.
            readings("{'events':[{'action':2580}]}");
            later(1);
            assertTrue(again.isFinishing());
        } finally {
            // Only Remote_ files are removed from a folder that existed before; otherwise the
            // whole created tree goes.
            if (existed) {
                for (File f : PHOTOS.listFiles((d, n) -> n.startsWith("Remote_"))) f.delete();
            } else {
                delete(made);
            }
        }
    }

    @Test
    public void help_and_the_page_utilities() throws Exception {
        open();
        main.findViewById(R.id.lorretra_help).performClick();
        Intent h = next();
        assertEquals(help.class.getName(), h.getComponent().getClassName());
        help screen = Robolectric.buildActivity(help.class, h).setup().get();
        WebView page = screen.findViewById(R.id.WebView);
        assertEquals("file:///android_asset/lorretra/help.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws if help.html is not packaged.
        app.getAssets().open("lorretra/help.html").close();
        screen.findViewById(R.id.topbar_back).performClick();
        assertTrue(screen.isFinishing());

        libs.TestState.ownPagesOnly(main.box, "jstojava2");  // only the app's own pages keep the bridge and may locate
        // A foreign page is refused location.
        assertEquals(false, libs.TestState.allowsLocation(main.box, "http://other.example/"));
        page("gorun");
        idle();
        Intent run = next();
        assertEquals(webview_box_lbs.class.getName(), run.getComponent().getClassName());
        assertEquals(getParam.mainUrl + "plan/fit_sport_.html", run.getStringExtra("url"));
        // gorun also sets the avatar_filename cookie to "0".
        assertEquals("0", new libs.global(app).get_cookie("avatar_filename"));
        page("gourl2", "file:///android_asset/index3/index.html");
        assertEquals("file:///android_asset/index3/index.html", next().getStringExtra("url"));
        page("textbox", "已同步");
        idle();
        assertEquals("已同步", ShadowToast.getTextOfLatestToast());
        page("copy", "AA:BB");
        idle();
        assertEquals("AA:BB", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("✔复制成功", ShadowToast.getTextOfLatestToast());
        // copy with a second argument returns true and still fills the clipboard.
        assertEquals(true, page("copy", "CC:DD", 1));
        assertEquals("CC:DD", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        for (String said : new String[] {"已连接", "心率 64"}) {
            page("share", "{\"url\":\"http://h.example/w\",\"title\":\"手表\",\"content\":\"" + said + "\",\"auth\":\"\",\"image\":\"\"}");
            idle();
            // share starts a chooser wrapping the send intent, whose text is the content, a
            // newline and the url.
            Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(said + "\nhttp://h.example/w", send.getStringExtra(Intent.EXTRA_TEXT));
        }
        page("goY", "v3");
        // goY with "v3" starts ConnectActivity and closes the watch screen.
        assertEquals(ConnectActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
