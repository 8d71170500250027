/*
 * A settings screen that shows a bundled HTML page in a WebView and lets the page's JavaScript,
 * through an object named "jstojava", push settings to the object returned by
 * lorretra_main.getObj() and keep on/off values in a remind_setting table keyed by that object's
 * macs and a setting key. onCreate picks the page from the "ac" extra, appends the stored
 * "setting" JSON as a query string and loads it through the inner wrapper. The wrapper's init sets
 * up the WebView and registers the bridge, and it routes navigation so asset pages stay in the
 * view while other URLs go to the system viewer. Turning phone alerts on registers one shared
 * static call-state listener that forwards ringing numbers, and turning them off unregisters it.
 * The camera flow asks for camera and storage permissions and starts takePhotos once both are
 * granted, re-checking from the permission callback.
 */
package com.lorretra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.TangJian.TelteTec.R;
import com.lorretra.sdktest.lorretra_main;

import libs.SQLiteOpenHelper;
import libs.global;

import org.json.JSONObject;

public class setting extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds this activity itself, set in onCreate. The inner classes use it as the Context and to
     * start activities, so it is null until onCreate runs.
     */
    public Context MainActivity;
    private TextView toolbar_title;
    /**
     * Built in onCreate. Its constructor configures the WebView and registers the bridge before
     * any URL is loaded, so the page's scripts can call jstojava from the start.
     */
    private drwebview_lorretra_setting dms;
    /**
     * The "setting" object from the stored "lorretra_watch" value, or null when that value is
     * missing or cannot be parsed. Here it is only used to build the page URL.
     */
    public JSONObject setting_info;
    /**
     * Count of granted permissions in set_camera_notify_, reset to 0 on each call. A value of 2
     * means both camera and storage are granted.
     */
    private int quanxian = 0;
    /**
     * Created during field initialisation on the activity's main thread, so runnables posted to it
     * run there. JavascriptInterface methods are called on a WebView background thread, which is
     * why setting_bind2 posts its dialog through this handler.
     */
    private Handler mHandler3 = new Handler();
    // 来电监听只注册一个，关闭来电提醒时注销
    static PhoneStateListener phone_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorretra_setting);
        this.MainActivity = this;
        toolbar_title = findViewById(R.id.toolbar_title);
        // The WebView must already be inflated by setContentView, because the wrapper's init
        // configures it immediately.
        dms = new drwebview_lorretra_setting(findViewById(R.id.setting_webview));
        findViewById(R.id.topbar_back).setOnClickListener(this);
        global G = new global(MainActivity);
        // With no extras or no "ac", the getString or the switch on a null string throws. The
        // catch then keeps the default setting.html. Otherwise the page is
        // assets/lorretra/<ac>.html.
        Bundle bundle = getIntent().getExtras();
        String url = "file:///android_asset/lorretra/setting.html";
        try {
            String ac = bundle.getString("ac");
            Log.e("ac", ac);
            switch (ac) {
                case "setting_set_hour_unit":
                    break;
                default:
                    break;
            }
            url = "file:///android_asset/lorretra/" + ac + ".html";
        } catch (Exception e) {
        }
        try {
            // The stored value must be JSON that holds a "setting" object. A missing value, a
            // parse error or a missing key all land in the catch, which leaves the URL with no
            // query.
            JSONObject j = new JSONObject(G.get_cookie("lorretra_watch").toString());
            Log.e("setting_info", j.toString());
            setting_info = j.getJSONObject("setting");
            // Runs only after getJSONObject succeeds, so the URL is never partly extended. The
            // JSON text is appended as it is, e.g. ...setting.html?setting={"a":1}, and the page
            // reads it from its own location.
            url += "?setting=" + setting_info.toString();
        } catch (Exception e) {
            setting_info = null;
        }
        dms.go(url);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and it closes the screen.
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Request codes that let onRequestPermissionsResult tell the two permission requests apart.
     */
    private static final int CAMERA_OK = 1;
    private static final int READ_EXTERNAL_STORAGE_OK = 2;

    /**
     * On API level 23 or higher each permission is either counted as granted or requested.
     * Requests are asynchronous, so their result comes back through onRequestPermissionsResult. On
     * API level 22 or lower both blocks are skipped, quanxian stays 0 and no activity is started.
     */
    public void set_camera_notify_() {
        quanxian = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) MainActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_OK);
            } else {
                quanxian++;
            }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // When both permissions are missing, both requests are issued in the same call.
            if (ContextCompat.checkSelfPermission(MainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) MainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_OK);
            } else {
                quanxian++;
            }
        }
        // Example: camera is granted and storage is not, so quanxian is 1 and storage is
        // requested. Once that request is granted, the callback calls this method again, the count
        // reaches 2 and takePhotos starts.
        if (quanxian == 2) {
            Intent startIntent = new Intent(MainActivity.getApplicationContext(), takePhotos.class);
            MainActivity.startActivity(startIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_OK:
                // grantResults can be empty when the request is cancelled, so the length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    set_camera_notify_();
                }
                break;
            case READ_EXTERNAL_STORAGE_OK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    set_camera_notify_();
                }
                break;
            default:
        }
    }

    /**
     * An inner, non-static class, because it uses the activity's MainActivity, toolbar_title,
     * mHandler3, getSystemService and finish.
     */
    public class drwebview_lorretra_setting {
        public WebView box;
        public String url;
        public static final String TAG = "MyBroadcastReceiver";
        /**
         * Opened once in init and shared by every bridge method that reads or writes
         * remind_setting.
         */
        private SQLiteDatabase db;

        public drwebview_lorretra_setting(WebView b) {
            box = b;
            init();
        }

        /**
         * Loads the URL without checking it. gourl checks with isAssetUrl first, while onCreate
         * passes in the URL it built itself.
         */
        public void go(String url_) {
            box.loadUrl(url_);
        }

        private boolean isAssetUrl(String u) {
            if (u == null) {
                return false;
            }
            Uri uri = Uri.parse(u);
            String authority = uri.getAuthority();
            String path = uri.getPath();
            return "file".equalsIgnoreCase(uri.getScheme())
                    && (authority == null || authority.isEmpty())
                    && path != null
                    && path.startsWith("/android_asset/")
                    && !path.contains("..");
        }

        /**
         * Hands the URL to whatever app handles ACTION_VIEW. Any exception, such as having no app
         * for the URL, is logged and dropped, so the page keeps running.
         */
        private void openExternal(String u) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                MainActivity.startActivity(intent);
            } catch (Exception e) {
                Log.e("openExternal", String.valueOf(e));
            }
        }

        @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
        public void init() {
            SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(MainActivity);
            db = ordersDBHelper.getWritableDatabase();
            // JavaScript has to be on for the page to reach the jstojava bridge at all.
            box.getSettings().setJavaScriptEnabled(true);
            box.getSettings().setPluginState(WebSettings.PluginState.ON);
            box.getSettings().setDomStorageEnabled(true);
            box.getSettings().setDatabaseEnabled(true);
            box.getSettings().setAppCacheEnabled(true);
            box.getSettings().setSupportMultipleWindows(true);//多窗口
            box.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
            box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            box.getSettings().setDefaultTextEncodingName("utf-8");
            box.getSettings().setBuiltInZoomControls(true);  //显示放大缩小
            box.getSettings().setUseWideViewPort(true);  //支持双击缩放
            box.getSettings().setTextSize(WebSettings.TextSize.NORMAL);  //设置字体
            box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  //支持内容重新布局
            box.getSettings().setGeolocationEnabled(true);
            box.setHorizontalScrollBarEnabled(false);//水平不显示小方块
            box.setVerticalScrollBarEnabled(false); //垂直不显示小方块
            // The object is exposed to the page as window.jstojava. Only methods marked
            // @JavascriptInterface can be called from script. They run on the WebView's background
            // thread, so UI work has to be posted to the main thread.
            box.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void gourl(String url_) {
                    if (isAssetUrl(url_)) {
                        go(url_);
                    } else {
                        openExternal(url_);
                    }
                }

                @JavascriptInterface
                public void set(String ac) {
                    Intent startIntent = new Intent(MainActivity.getApplicationContext(), setting.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ac", ac);
                    startIntent.putExtras(bundle);
                    MainActivity.startActivity(startIntent);
                }

                @JavascriptInterface
                public void setting_set_hour_unit(String o) {
                    if (lorretra_main.getObj() != null) {
                        lorretra_main.getObj().set_hour_unit(o);
                    }
                }

                @JavascriptInterface
                public void setting_set_measure_unit(String o) {
                    if (lorretra_main.getObj() != null) {
                        lorretra_main.getObj().set_measure_unit(o);
                    }
                }

                @JavascriptInterface
                public void setting_device_light(String o) {
                    if (lorretra_main.getObj() != null) {
                        lorretra_main.getObj().set_device_light(o);
                    }
                }

                @JavascriptInterface
                public void setting_set_wrist_on_off(String o) {
                    if (lorretra_main.getObj() != null) {
                        lorretra_main.getObj().set_wrist_on_off(o);
                    }
                }

                @JavascriptInterface
                public void setting_set_jiuzuo(String o, String time_o, String time_t) {
                    if (lorretra_main.getObj() == null) {
                        return;
                    }
                    // The row count only decides whether the row must be inserted first, so the
                    // UPDATE below always has a row to change.
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'jiuzuo'", null);
                    if (temp.getCount() == 0) {
                        db.execSQL("insert into remind_setting(setkey, setval, mac) values(?,?,?)", new Object[]{"jiuzuo", 0, lorretra_main.getObj().macs});
                    }
                    temp.close();
                    if (lorretra_main.getObj() != null) {
                        lorretra_main.getObj().setting_set_jiuzuo(o, time_o, time_t);
                        if (o.equals("false")) {
                            db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"0", lorretra_main.getObj().macs,"jiuzuo"});
                        }else{
                            db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"1", lorretra_main.getObj().macs,"jiuzuo"});
                        }
                    }
                }

                @JavascriptInterface
                public String get_set_phone() {
                    String val = "";
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'phone'", null);
                    if (temp.getCount()==0) {
                        while(temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    }else{
                        while(temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    }
                    temp.close();
                    if(val.equals("1")){
                        lorretra_main.getObj().set_phone_alert(true);
                        createPhoneListener();
                    }
                    return val;
                }

                @JavascriptInterface
                public String get_set_jiuzuo() {
                    String val = "";
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'jiuzuo'", null);
                    if (temp.getCount()==0) {
                        while(temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    }else{
                        while(temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    }
                    temp.close();
                    return val;
                }

                @JavascriptInterface
                public String get_set_bs(String nums) {
                    String val = "";
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'liangdu'", null);
                    if (temp.getCount() == 0) {
                        db.execSQL("insert into remind_setting(setkey, setval, mac) values(?,?,?)", new Object[]{"liangdu", 1, lorretra_main.getObj().macs});
                        temp.close();
                        temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'liangdu'", null);
                        while (temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    } else {
                        while (temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    }
                    temp.close();
                    if (nums.equals("1") || nums.equals("2") || nums.equals("3")) {
                        db.execSQL("UPDATE remind_setting SET setval = '" + nums + "' WHERE mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'liangdu'");
                    }
                    return val;
                }

                @JavascriptInterface
                public String get_set_sms() {
                    String val = "";
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'sms'", null);
                    if (temp.getCount() == 0) {
                        while (temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    } else {
                        while (temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    }
                    temp.close();
                    if (val.equals("1")) {
                        lorretra_main.getObj().set_sms_alert(true);
                    } else {
                        lorretra_main.getObj().set_sms_alert(false);
                    }
                    return val;
                }


                @JavascriptInterface
                public void setting_set_phone() {
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'phone'", null);
                    if (temp.getCount() == 0) {
                        db.execSQL("insert into remind_setting(setkey, setval, mac) values(?,?,?)", new Object[]{"phone", 1, lorretra_main.getObj().macs});
                    } else {
                        db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"1", lorretra_main.getObj().macs, "phone"});
                    }
                    temp.close();
                    lorretra_main.getObj().set_phone_alert(true);
                    createPhoneListener();
                }

                @JavascriptInterface
                public void setting_set_phone_stop() {
                    Log.e("监听电话停止--->", "click");
                    db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"0", lorretra_main.getObj().macs, "phone"});
                    lorretra_main.getObj().set_phone_alert(false);
                    if (phone_listener != null) {
                        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phone_listener, PhoneStateListener.LISTEN_NONE);
                        phone_listener = null;
                    }
                }

                @JavascriptInterface
                public void setting_set_sms() {
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'sms'", null);
                    if (temp.getCount() == 0) {
                        db.execSQL("insert into remind_setting(setkey, setval, mac) values(?,?,?)", new Object[]{"sms", 1, lorretra_main.getObj().macs});
                    } else {
                        db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"1", lorretra_main.getObj().macs, "sms"});
                    }
                    temp.close();
                    lorretra_main.getObj().set_sms_alert(true);
                }

                @JavascriptInterface
                public void setting_set_sms_stop() {
                    Log.e("监听短信停止--->", "click");
                    // Only updates an existing row; when no 'sms' row exists, just the alert is
                    // turned off.
                    db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"0", lorretra_main.getObj().macs, "sms"});
                    lorretra_main.getObj().set_sms_alert(false);
                }

                @JavascriptInterface
                public void setting_set_diu(boolean a) {
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'fangdiu'", null);
                    if (temp.getCount() == 0) {
                        db.execSQL("insert into remind_setting(setkey, setval, mac) values(?,?,?)", new Object[]{"fangdiu", 0, lorretra_main.getObj().macs});
                    }
                    temp.close();
                    if (a) {
                        lorretra_main.getObj().setting_set_diu(true);
                        db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"1", lorretra_main.getObj().macs, "fangdiu"});
                    } else {
                        lorretra_main.getObj().setting_set_diu(false);
                        db.execSQL("UPDATE remind_setting SET setval = ? WHERE mac = ? AND setkey = ?", new Object[]{"0", lorretra_main.getObj().macs, "fangdiu"});
                    }
                }

                @JavascriptInterface
                public String get_set_diu() {
                    String val = "";
                    Cursor temp = db.rawQuery("select * from remind_setting where mac = '" + lorretra_main.getObj().macs + "' AND setkey = 'fangdiu'", null);
                    if (temp.getCount() == 0) {
                        while (temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    } else {
                        while (temp.moveToNext()) {
                            val = temp.getString(temp.getColumnIndex("setval"));
                        }
                    }
                    temp.close();
                    if (val.equals("1")) {
                        setting_set_diu(true);
                    } else {
                        setting_set_diu(false);
                    }
                    return val;
                }

                @JavascriptInterface
                public void set_find_device(String o) {
                    if (lorretra_main.getObj() != null) {
                        lorretra_main.getObj().find_device(o);
                    }
                }

                @JavascriptInterface
                public void setting_bind2() {
                    mHandler3.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("setting_bind2", "========================================");
                            final AlertDialog alerts = new AlertDialog.Builder(MainActivity).create();
                            alerts.setTitle("解绑设备");
                            alerts.setMessage("是否要解绑设备？");
                            alerts.setButton(AlertDialog.BUTTON_NEGATIVE, "暂时不", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alerts.hide();
                                }
                            });
                            alerts.setButton(AlertDialog.BUTTON_POSITIVE, "现在", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    lorretra_main.getObj().disconnectDevice();
                                    lorretra_main.getObj().clear_cookie();
                                    finish();
                                    alerts.hide();
                                }
                            });
                            alerts.show();
                        }
                    });
                }

                @JavascriptInterface
                public void set_user_info(String s) throws Exception {
                    JSONObject info = new JSONObject(s);
                    Integer height = Integer.parseInt(info.getString("height"));
                    Integer weight = Integer.parseInt(info.getString("weight"));
                    Integer sex = Integer.parseInt(info.getString("sex"));
                    Integer age = Integer.parseInt(info.getString("age"));
                    lorretra_main.getObj().set_user_info_(height, weight);
                    SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(MainActivity);
                    SQLiteDatabase db = ordersDBHelper.getWritableDatabase();
                    String senddata = "";
                    Cursor cursor = db.rawQuery("select * from member limit 1;", null);
                    Log.e("cursor.getCount", String.valueOf(cursor.getCount()));
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            senddata = cursor.getString(cursor.getColumnIndex("userid"));
                        }
                    }
                    cursor.close();
                    finish();
                }

                @JavascriptInterface
                public void set_camera_notify() {
                    set_camera_notify_();
                }

            }, "jstojava");
            box.setWebChromeClient(new WebChromeClient() {
                // The loaded page's title tag becomes the toolbar text.
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    toolbar_title.setText(title);
                }
            });
            // Downloads are handed to the system viewer for the URL
            box.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MainActivity.startActivity(intent);
                }
            });
            box.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    view.stopLoading();
                    view.clearView();
                    box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url=");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isAssetUrl(url)) {
                        view.loadUrl(url);
                    } else {
                        openExternal(url);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
        }

        /**
         * Registers the phone listener with the telephony service, once while it is registered.
         */
        public void createPhoneListener() {
            if (phone_listener != null) {
                return;
            }
            // The listener is static, so it outlives this activity. Any later instance can see it
            // and unregister it, and new instances do not register a second one.
            phone_listener = new OnePhoneStateListener();
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phone_listener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        class OnePhoneStateListener extends PhoneStateListener {
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING: {
                        // A ringing call with a number is forwarded to the device object. An empty
                        // number is only logged.
                        if (!"".equals(incomingNumber)) {
                            lorretra_main.getObj().set_phone(incomingNumber);
                        }
                        Log.i(TAG, "[Listener]等待接电话:" + incomingNumber);
                    }
                    break;
                    case TelephonyManager.CALL_STATE_IDLE: {
                        Log.i(TAG, "[Listener]电话挂断:" + incomingNumber);
                    }
                    break;
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        Log.i(TAG, "[Listener]通话中:" + incomingNumber);
                    }
                    break;
                    default:
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        }
    }
}
