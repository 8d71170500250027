/*
 * Tests the image upload a page triggers through its bridge. The page's "upload" call starts an
 * Images or Avatar screen for result with request code 331. That screen starts an ACTION_PICK
 * picker and sends the picked gallery image to the site server. The stored filename then returns
 * to the page as a javascript: callback. setUp stores member 42 and grants READ_EXTERNAL_STORAGE;
 * the tests that check the permission path deny it again.
 */
package com.Teltetec;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.util.Map;

import libs.*;
import site.SiteServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static libs.TestState.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Site server started per test; stored("upload") lists the upload rows it received, oldest
     * first.
     */
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        reset();
        site = site();
        // Member 42 is the userid the uploaded row must carry.
        member(getApplication(), "42", "", "20261201");
        shadowOf(getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** an image in the gallery */
    private Uri gallery() throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a MediaStore row yields a content URI. registerInputStream makes opening it
        // return png(), so the expected upload size is png().length.
        Uri uri = getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        shadowOf(getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
        return uri;
    }

    /** upload(id,..) on the page: the user picks uri (null: cancels) on the 331 screen, whose result goes back to the page. */
    private Intent upload(Activity page, String id, Uri uri, Class<?> screen) throws Exception {
        js(page, "upload", id, "upload", "f1");
        IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // Class name and request code are joined so one assert checks both, for example
        // "com.Teltetec.Images331".
        assertEquals(screen.getName() + 331, started.intent.getComponent().getClassName() + started.requestCode);
        // Building with the page's own intent gives the screen the page's extras. The cast needs
        // screen to be Images or a subclass of it, which holds for Avatar as well.
        Images images = (Images) Robolectric.buildActivity((Class<? extends Activity>) screen, started.intent).setup().get();
        IntentForResult picker = shadowOf(images).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // A null uri plays a cancelled pick (0, RESULT_CANCELED). Otherwise the result is -1,
        // RESULT_OK, with the uri as data.
        shadowOf(images).receiveResult(picker.intent, uri == null ? 0 : -1, uri == null ? null : new Intent().setData(uri));
        // The upload finishes the screen asynchronously, so the check waits until isFinishing
        // turns true.
        waitFor(images::isFinishing);
        assertTrue(images.isFinishing());
        // The screen's result is relayed to the page as Android would do on finish.
        shadowOf(page).receiveResult(started.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        // Null when the screen set no result intent, as after a cancel or a failed read.
        return shadowOf(images).getResultIntent();
    }

    // Images uploads the picked image, the page gets the stored name
    @Test
    public void pageUploadReturnsStoredName() throws Exception {
        webview_box box = open(webview_box.class, getParam.mainUrl + "r.html");
        String name = upload(box, "u1", gallery(), Images.class).getStringExtra("filename");
        Map<String, String> up = site.stored("upload").get(0);
        // Five fields are joined with '|' so one assert compares them, for example
        // name|42|u1|f1|<png length>.
        assertEquals(name + "|42|u1|f1|" + png().length, up.get("name") + "|" + up.get("userid") + "|" + up.get("uploadid") + "|" + up.get("file_id") + "|" + up.get("size"));
        // The page receives upload_back2 with the stored name, the upload id and the file id.
        assertEquals("javascript:upload_back2('" + name + "','u1','f1');", loaded(box));
    }

    // member page uploads through Avatar, saves the avatar, closes
    @Test
    public void memberPageAvatar() throws Exception {
        webview_box_member page = open(webview_box_member.class, getParam.mainUrl + "perfect_data.html");
        String name = upload(page, "u2", gallery(), Avatar.class).getStringExtra("filename");
        assertEquals(site.stored("upload").get(0).get("name"), name);
        assertEquals("javascript:case_record_uploadback('" + name + "');", loaded(page));

        // i_goback must save mainUrl plus the name as the avatar of member row 1, set the
        // avatar_filename cookie and close the page.
        js(page, "i_goback", name);
        assertEquals(getParam.mainUrl + name, DatabaseUtils.stringForQuery(SQLiteOpenHelper.getHelper(page).getReadableDatabase(), "select avatar from member where id=?", new String[]{"1"}));
        assertEquals(name, new global(page).get_cookie("avatar_filename"));
        assertTrue(page.isFinishing());
    }

    // member page: gourl on the main thread; API 22 has the permission, upload opens Avatar
    @Test
    public void memberGourlAndApi22Upload() throws Exception {
        webview_box_member page = open(webview_box_member.class, getParam.mainUrl + "a.html");
        gourlOffUiThread(web(page), getParam.mainUrl + "b.html");
        ownPagesOnly(web(page), "jstojava");
        shadowOf(getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // At SDK 22, below the API 23 runtime permission model, a denied permission is not asked
        // for and Avatar opens directly. The finally block restores 35 so later tests are not
        // affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            js(page, "upload", "u3", "upload", "f1");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(Avatar.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // no permission: asked; cancel or unreadable image: page unchanged
    @Test
    public void uploadRules() throws Exception {
        shadowOf(getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        webview_box box = open(webview_box.class, getParam.mainUrl + "r.html");
        js(box, "upload", "u1", "upload", "f1");
        // Robolectric records a runtime permission request as a for-result start with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(box).getNextStartedActivityForResult().intent.getAction());

        shadowOf(getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Null plays a cancel. The 404 uri has no registered stream, so reading it fails.
        for (Uri uri : new Uri[]{null, Uri.parse("content://media/external/images/media/404")}) {
            assertNull(upload(box, "u1", uri, Images.class));
            assertEquals(getParam.mainUrl + "r.html", loaded(box));
        }
        // After the unreadable image, the latest toast is the failure message, and no upload row
        // reached the site.
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, site.stored("upload").size());
    }
}
