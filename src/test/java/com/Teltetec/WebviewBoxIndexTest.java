package com.Teltetec;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.TangJian.TelteTec.R;

import libs.SQLiteOpenHelper;
import libs.TestState;
import libs.getParam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewBoxIndexTest {
    private static final String LOGIN = "{\"userid\":\"42\",\"username\":\"tom\",\"auth\":\"a1\",\"nickname\":\"Tom\",\"portrait\":\"p.png\",\"regdate\":\"1700049600\"}";

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    private webview_box_index home() {
        return Robolectric.buildActivity(webview_box_index.class).setup().get();
    }

    private WebView web(android.app.Activity a) {
        return (WebView) a.findViewById(R.id.WebView);
    }

    private String row() {
        SQLiteDatabase db = SQLiteOpenHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Cursor c = db.rawQuery("select userid,username,auth,nickname,avatar,sportday from member where id=1", null);
        String r = c.moveToNext() ? c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3) + "," + c.getString(4) + "," + c.getString(5) : null;
        c.close();
        return r;
    }

    // M2: the home page carries version and userid when a member is stored, else it is the login page
    @Test
    public void homeLoadsIndexForMemberElseLogin() {
        assertEquals(getParam.login_url, shadowOf(web(home())).getLastLoadedUrl());
        TestState.member(RuntimeEnvironment.getApplication(), "42", "a.png", "20261201");
        assertEquals("file:///android_asset/index3/index.html?version=1&userid=42", shadowOf(web(home())).getLastLoadedUrl());
    }

    // M2: one permission is asked at a time; each answer, granted or not, moves on to the next
    @Test
    public void permissionChainAsksOneAtATime() {
        webview_box_index home = home();
        String[] chain = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};
        for (int i = 0; i < chain.length; i++) {
            assertArrayEquals(new String[]{chain[i]}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
            assertEquals(i + 1, shadowOf(home).getLastRequestedPermission().requestCode);
            // the system's answer (denied) comes back as the permission screen's result
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, -1, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{chain[i]})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        }
        assertEquals(5, shadowOf(home).getLastRequestedPermission().requestCode);

        // granted ones are skipped
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(3, shadowOf(home()).getLastRequestedPermission().requestCode);
    }

    // M4: the region chosen on the page is handed back to it
    @Test
    public void setdiquReachesPage() throws Exception {
        webview_box_index home = home();
        TestState.js(web(home), "setdiqu", "广东 \"深圳\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:setdiqu(\"广东 \\\"深圳\\\"\")", shadowOf(web(home)).getLastLoadedUrl());
    }

    // M5: login stores member row 1 and opens home; logout drops it, shows login and closes the stacked screens
    @Test
    public void loginThenLogout() throws Exception {
        webview_box_index home = home();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), webview_box.class).putExtra("url", getParam.login_url);
        webview_box box = Robolectric.buildActivity(webview_box.class, i).setup().get();

        TestState.js(web(home), "setlogin", LOGIN);
        assertEquals("42,tom,a1,Tom,p.png,20231115", row());
        assertEquals(webview_box_index.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(box.isFinishing());

        home = home();
        Intent j = new Intent(RuntimeEnvironment.getApplication(), webview_box.class).putExtra("url", getParam.mainUrl);
        webview_box stacked = Robolectric.buildActivity(webview_box.class, j).setup().get();
        TestState.js(web(home), "logout");
        assertEquals(getParam.login_url, shadowOf(web(home)).getLastLoadedUrl());
        assertTrue(stacked.isFinishing());
        Cursor c = SQLiteOpenHelper.getHelper(home).getWritableDatabase().rawQuery("select * from sqlite_master where name='member'", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    // M5: register and member sync store the row too; a reply without regdate stores nothing
    @Test
    public void registerAndSyncStoreMember() throws Exception {
        webview_box_index home = home();
        TestState.js(web(home), "sync_member", LOGIN.replace("regdate\":\"1700049600", "regdate\":\"1781870400"));
        assertEquals("42,tom,a1,Tom,p.png,20260619", row());
        TestState.js(web(home), "setregister", LOGIN.replace("42", "43"));
        assertEquals("43,tom,a1,Tom,p.png,20231115", row());
        TestState.js(web(home), "sync_member", "{\"userid\":\"44\"}");
        assertTrue(row().startsWith("43,"));
    }
}
