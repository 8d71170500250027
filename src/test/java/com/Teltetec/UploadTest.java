package com.Teltetec;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import libs.SQLiteOpenHelper;
import libs.TestState;
import libs.getParam;
import libs.global;
import site.SiteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private SiteServer site;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        site = SiteServer.start_from_setting();
        site.clear();
        png = TestState.png();
        TestState.member(RuntimeEnvironment.getApplication(), "42", "", "20261201");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private <T extends Activity> T open(Class<T> c, String url) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("url", url)).setup().get();
    }

    /** An image in the phone's gallery, as the picker hands it over. */
    private Uri gallery() throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "walk.png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        return uri;
    }

    /** The picker screen the user answers: picks the image (or cancels when uri is null); the upload screen ends. */
    private Images pick(ShadowActivity.IntentForResult started, Uri uri) throws Exception {
        assertEquals(331, started.requestCode);
        Class<? extends Images> c = started.intent.getComponent().getClassName().endsWith("Avatar") ? Avatar.class : Images.class;
        Images images = Robolectric.buildActivity(c, started.intent).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(images).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(images).receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        TestState.waitFor(images::isFinishing);
        assertTrue(images.isFinishing());
        return images;
    }

    // M8: upload on a page: Images sends the picked image to the site, the page gets the stored name back
    @Test
    public void pageUploadReturnsStoredName() throws Exception {
        webview_box box = open(webview_box.class, "http://h/record.html");
        WebView web = (WebView) box.findViewById(R.id.WebView);
        TestState.js(web, "upload", "u1", "upload", "f1");
        ShadowActivity.IntentForResult started = shadowOf(box).getNextStartedActivityForResult();
        Images images = pick(started, gallery());

        List<Map<String, String>> up = site.stored("upload");
        assertEquals(1, up.size());
        String name = shadowOf(images).getResultIntent().getStringExtra("filename");
        assertEquals(up.get(0).get("name"), name);
        assertEquals("42|u1|f1|" + png.length, up.get(0).get("userid") + "|" + up.get(0).get("uploadid") + "|" + up.get(0).get("file_id") + "|" + up.get(0).get("size"));

        shadowOf(box).receiveResult(started.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        assertEquals("javascript:upload_back2('" + name + "','u1','f1');", shadowOf(web).getLastLoadedUrl());
    }

    // M9: the member page saves the chosen avatar and closes; its upload goes through Avatar
    @Test
    public void memberPageAvatar() throws Exception {
        webview_box_member member = open(webview_box_member.class, "http://h/perfect_data.html");
        WebView web = (WebView) member.findViewById(R.id.WebView);
        TestState.js(web, "upload", "u2", "upload", "f2");
        ShadowActivity.IntentForResult started = shadowOf(member).getNextStartedActivityForResult();
        assertEquals(Avatar.class.getName(), started.intent.getComponent().getClassName());
        Images avatar = pick(started, gallery());
        String name = shadowOf(avatar).getResultIntent().getStringExtra("filename");
        assertEquals("42", site.stored("upload").get(0).get("userid"));
        shadowOf(member).receiveResult(started.intent, shadowOf(avatar).getResultCode(), shadowOf(avatar).getResultIntent());
        assertEquals("javascript:case_record_uploadback('" + name + "');", shadowOf(web).getLastLoadedUrl());

        TestState.js(web, "i_goback", name);
        Cursor c = SQLiteOpenHelper.getHelper(member).getWritableDatabase().rawQuery("select avatar from member where id=1", null);
        assertTrue(c.moveToNext());
        assertEquals(getParam.mainUrl + name, c.getString(0));
        c.close();
        assertEquals(name, new global(member).get_cookie("avatar_filename"));
        assertTrue(member.isFinishing());
    }

    // M8: without the storage permission it is asked first; a cancelled pick or a failed upload leaves the page as it was
    @Test
    public void uploadRules() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        webview_box box = open(webview_box.class, "http://h/record.html");
        WebView web = (WebView) box.findViewById(R.id.WebView);
        TestState.js(web, "upload", "u1", "upload", "f1");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(box).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(box).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        for (Uri uri : new Uri[]{null, Uri.parse("content://media/external/images/media/404")}) {
            TestState.js(web, "upload", "u1", "upload", "f1");
            ShadowActivity.IntentForResult started = shadowOf(box).getNextStartedActivityForResult();
            Images images = pick(started, uri);
            assertNull(shadowOf(images).getResultIntent());
            shadowOf(box).receiveResult(started.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
            assertEquals("http://h/record.html", shadowOf(web).getLastLoadedUrl());
        }
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, site.stored("upload").size());
    }
}
