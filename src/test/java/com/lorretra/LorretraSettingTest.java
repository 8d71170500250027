/*
 * Drives the watch's setting page through its jstojava bridge and checks what each call leaves
 * behind: values kept for the watch, rows stored under the watch's MAC, the phone and SMS
 * forwarding paths, and any started activities or dialogs. Each test calls connected() and then
 * open_setting, which stores the screen that set() targets, so set() works only once a screen is
 * open. Reopening the screen checks that saved settings come back to the page inside the loaded
 * URL.
 */
package com.lorretra;

import static libs.TestState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.TangJian.TelteTec.R;

import libs.NotificationCollectorService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The watch's setting screen. */
public class LorretraSettingTest extends LorretraBase {
    /**
     * Screen most recently opened by open_setting; set() always talks to this one, so opening
     * another screen redirects every later call.
     */
    setting screen;

    /**
     * Runs the activity through Robolectric's full setup with the given intent, keeps it in screen
     * and returns it so callers can reach its WebView.
     */
    setting open_setting(Intent intent) {
        screen = Robolectric.buildActivity(setting.class, intent).setup().get();
        return screen;
    }

    /**
     * Calls the named jstojava method on the current screen's setting WebView with the given
     * arguments, as the page's script would, and returns its result.
     */
    Object set(String name, Object... args) throws Exception {
        return call(screen.findViewById(R.id.setting_webview), "jstojava", name, args);
    }

    @Test
    public void settings_reach_the_watch() throws Exception {
        connected();
        open_setting(new Intent(app, setting.class));
        set("setting_set_hour_unit", "24");
        set("setting_set_measure_unit", "metric");
        set("setting_device_light", "1");
        set("setting_set_wrist_on_off", "false");
        set("setting_set_jiuzuo", "true", "08:00", "20:00");
        set("set_find_device", "true");
        set("set_user_info", "{\"height\":\"172\",\"weight\":\"65\",\"sex\":\"1\",\"age\":\"30\"}");
        idle();
        assertEquals("HOUR_24", kept("hour_unit").getString("value"));
        assertEquals("MEASURE_METRIC", kept("measure_unit").getString("value"));
        assertEquals(1, kept("light").getInt("level"));
        assertEquals(false, kept("wrist").getBoolean("on"));
        // Start and end are joined with a dash so one assertion checks both times passed to
        // setting_set_jiuzuo, "08:00" and "20:00".
        assertEquals("08:00-20:00", kept("sedentary").getString("start") + "-" + kept("sedentary").getString("end"));
        // The "true" given to setting_set_jiuzuo is stored as "1" in the jiuzuo row for this MAC.
        assertEquals("1", row("jiuzuo", MAC));
        assertEquals("FIND_DEVICE", kept("find").getString("value"));
        // The user info arrives as a JSON string with height "172", but the kept value reads back
        // as the int 172.
        assertEquals(172, kept("user").getInt("height"));
        // Sending the settings also finishes the screen.
        assertTrue(screen.isFinishing());
        // the reopened page is given what was saved
        WebView page = open_setting(new Intent(app, setting.class)).findViewById(R.id.setting_webview);
        // The saved settings follow "?setting=" in the loaded URL as JSON; element 1 of the split
        // is the text after the first marker.
        org.json.JSONObject saved = new org.json.JSONObject(shadowOf(page).getLastLoadedUrl().split("\\?setting=")[1]);
        // The values set on the first screen, "24", "metric" and "false", must all come back under
        // these keys.
        assertEquals("24|metric|false", saved.get("set_hour_unit") + "|" + saved.get("measure_unit") + "|" + saved.get("wrist_on_off"));
    }

    @Test
    public void phone_sms_and_anti_lost_switches() throws Exception {
        connected();
        open_setting(new Intent(app, setting.class));
        set("setting_set_phone");
        // setting_set_phone with no arguments marks the phone row for this MAC with "1".
        assertEquals("1", row("phone", MAC));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000001");
        idle();
        // A ringing call's number becomes the kept phone number.
        assertEquals("13800000001", kept("phone").getString("number"));
        PhoneStateListener listening = shadowOf(phone).getListener();
        set("setting_set_phone");
        // assertSame checks identity: a second setting_set_phone keeps the listener already
        // registered instead of adding another.
        assertSame(listening, shadowOf(phone).getListener());
        set("setting_set_phone_stop");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        idle();
        // After setting_set_phone_stop, a second ringing number leaves the kept number at the
        // first call's.
        assertEquals("13800000001", kept("phone").getString("number"));

        set("setting_set_sms");
        assertEquals("1", row("sms", MAC));
        Notification sms = new Notification.Builder(app, "sms").setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle("10086").setContentText("您的验证码是123456，请勿泄露").build();
        // The SMS notification is posted straight into the notification collector service as
        // coming from the messaging package; its title becomes the kept sender name.
        Robolectric.setupService(NotificationCollectorService.class).onNotificationPosted(new StatusBarNotification(
                "com.android.mms", "com.android.mms", 1, null, 0, 0, 0, sms, Process.myUserHandle(), 0));
        idle();
        assertEquals("10086", kept("sms").getString("name"));
        assertEquals(3, kept("sms").getJSONArray("content").length());

        set("setting_set_diu", true);
        idle();
        // setting_set_diu with boolean true is stored as "1" in the fangdiu row and kept as lost
        // on.
        assertEquals("1", row("fangdiu", MAC));
        assertEquals(true, kept("lost").getBoolean("on"));
    }

    @Test
    public void sub_page_and_unbind_dialog() throws Exception {
        connected();
        open_setting(new Intent(app, setting.class));
        set("set", "setting_set_hour_unit");
        Intent sub = shadowOf(app).getNextStartedActivity();
        // set("set", name) opens a sub page, and the started intent names that page in its "ac"
        // extra.
        assertEquals("setting_set_hour_unit", sub.getStringExtra("ac"));
        WebView page = open_setting(sub).findViewById(R.id.setting_webview);
        // The sub screen opened with that intent loads the asset page named by ac.
        assertEquals("file:///android_asset/lorretra/setting_set_hour_unit.html", shadowOf(page).getLastLoadedUrl());

        set("setting_bind2");
        idle();
        // setting_bind2 shows a confirm dialog; pressing its positive button clears main.macs,
        // stores the MAC as the string "null" and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", main.macs);
        assertEquals("null", stored_mac());
        assertTrue(screen.isFinishing());
    }
}
