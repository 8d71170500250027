/*
 * Tests the home screen webview_box_index. It checks which page it loads for a member or a guest,
 * its chain of five permission requests, location release and the region callback. It also covers
 * the bridge calls that store, sync and drop the member row. row() turns the first result row into
 * one comma-joined string, so whole rows compare in one assert.
 */
package com.Teltetec;

import android.content.Intent;
import android.database.Cursor;

import libs.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

import static libs.TestState.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewBoxIndexTest {
    /**
     * A script-style object literal with unquoted keys and single quotes. regdate is in Unix
     * seconds and is stored as an eight-digit day, as the expected rows show.
     */
    private static final String LOGIN = "{userid:'42',username:'tom',auth:'a1',nickname:'Tom',portrait:'p.png',regdate:'1700049600'}";
    private static final String MEMBER = "select * from member";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private webview_box_index home() {
        return Robolectric.buildActivity(webview_box_index.class).setup().get();
    }

    private String row(String sql, String... args) {
        Cursor c = SQLiteOpenHelper.getHelper(getApplication()).getWritableDatabase().rawQuery(sql, args);
        StringBuilder r = new StringBuilder();
        // Columns start at 1 so the id column is skipped. With no row the result is the empty
        // string.
        if (c.moveToNext()) for (int i = 1; i < c.getColumnCount(); i++) r.append(i > 1 ? "," : "").append(c.getString(i));
        return r.toString();
    }

    // member: index3 with version, userid; else login
    @Test
    public void homeLoadsIndexForMemberElseLogin() {
        // reset() leaves no member, so home falls back to the login page.
        assertEquals(getParam.login_url, loaded(home()));
        member(getApplication(), "42", "a.png", "20261201");
        assertEquals("file:///android_asset/index3/index.html?version=1&userid=42", loaded(home()));
    }

    // one permission is asked at a time; each answer moves on to the next
    @Test
    public void permissionChainAsksOneAtATime() {
        webview_box_index home = home();
        // The regex prefixes each word with "android.permission.", and split yields the five full
        // names in the order they are asked.
        String[] chain = "ACCESS_FINE_LOCATION WRITE_EXTERNAL_STORAGE BLUETOOTH_ADMIN CALL_PHONE CAMERA".replaceAll("(\\w+)", "android.permission.$1").split(" ");
        for (int i = 0; i < chain.length; i++) {
            ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
            // Permission i is asked alone with request code i+1, for example CAMERA with 5.
            assertEquals(chain[i] + (i + 1), asked.requestedPermissions[0] + asked.requestCode);
            // the system's answer (denied) comes back as the permission screen's result
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, -1, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{chain[i]})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        }
        // After the fifth answer nothing more is started.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    // a fix without a city lets the next call start location again
    @Test
    public void fixWithoutCityFreesLocation() {
        webview_box_index home = home();
        home.getLocation_();
        // Message 551 with an empty JSON object is a fix that has no city. Handling it must set
        // LOCATION_START back to 0 so getLocation_ can start again.
        home.ihandler.handleMessage(home.ihandler.obtainMessage(551, "{}"));
        assertEquals(0, home.LOCATION_START);
    }

    // the region goes back to the page
    @Test
    public void setdiquReachesPage() throws Exception {
        webview_box_index home = home();
        js(home, "setdiqu", "广东 \"深圳\"");
        idle();
        // Quotes inside the region are backslash-escaped in the javascript: call; idle() first
        // runs the posted load.
        assertEquals("javascript:setdiqu(\"广东 \\\"深圳\\\"\")", loaded(home));
    }

    // login/register/sync store the member; logout drops it, shows login, closes the stack
    @Test
    public void loginThenLogout() throws Exception {
        webview_box_index home = home();
        webview_box box = open(webview_box.class, getParam.login_url);
        js(home, "setlogin", LOGIN);
        // Member columns after the id; the two fields LOGIN lacks come back as null.
        assertEquals("42,tom,a1,Tom,p.png,null,null,20231115", row(MEMBER));
        // setlogin restarts home and closes the open login page.
        assertEquals(webview_box_index.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(box.isFinishing());
        js(home, "setregister", LOGIN.replace("42", "43"));
        assertTrue(row(MEMBER).startsWith("43,"));
        js(home, "sync_member", LOGIN.replace("tom", "tim").replace("1700049600", "1781870400"));
        // A sync without regdate is ignored, so the row still reflects the previous sync.
        js(home, "sync_member", "{userid:'44'}");  // no regdate: nothing stored
        // The sync replaced the registered row 43 with 42, carrying the new username and day.
        assertEquals("42,tim,a1,Tom,p.png,null,null,20260619", row(MEMBER));

        home = home();
        webview_box stacked = open(webview_box.class, "http://h/a");
        js(home, "logout");
        assertEquals(getParam.login_url, loaded(home));
        assertTrue(stacked.isFinishing());
        // Logout drops the member table itself, so sqlite_master has no entry for it.
        assertEquals("", row("select * from sqlite_master where name=?", "member"));
    }
}
