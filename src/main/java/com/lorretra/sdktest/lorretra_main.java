/*
 * Finds, connects and drives a Bluetooth watch through the Watch SDK from one activity that hosts
 * a WebView page, forwarding watch data to the page and uploading it to a server. onCreate builds
 * the views, registers the SDK listeners and creates the drwebview_lorretra bridge. It then calls
 * link(), which reads the stored MAC from the local lorretra_set table and starts a scan that
 * auto-connects when that address appears. SDK callbacks and worker threads mostly report by
 * posting numbered messages to uiHandler, which updates link_status and passes javascript: URLs to
 * dw.go. Public setters send commands to the watch with mBleCallback, and some also record the
 * chosen value in lorretra_set and the lorretra_watch cookie.
 */
package com.lorretra.sdktest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.TangJian.TelteTec.R;
import com.Teltetec.saoma;
import com.lorretra.help;
import com.lorretra.libs.drwebview_lorretra;
import com.lorretra.sdk.Watch;
import com.lorretra.sdk.bean.Clock;
import com.lorretra.sdk.bean.Sedentary;
import com.lorretra.sdk.bean.User;
import com.lorretra.sdk.callback.BleActionListener;
import com.lorretra.sdk.callback.BleCallback;
import com.lorretra.sdk.callback.BleConnectCallback;
import com.lorretra.sdk.callback.BleHistoryListener;
import com.lorretra.sdk.callback.BleNotifyListener;
import com.lorretra.sdk.exception.BleException;
import com.lorretra.sdk.scan.TimeScanCallback;
import com.lorretra.sdk.type.CameraType;
import com.lorretra.sdk.type.FindType;
import com.lorretra.sdk.type.HourType;
import com.lorretra.sdk.type.InfoType;
import com.lorretra.sdk.type.MeasureType;
import com.lorretra.sdk.type.PhoneType;
import com.lorretra.takePhotos;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import libs.HttpUtils;
import libs.NotificationCollectorService;
import libs.SQLiteOpenHelper;
import libs.getParam;
import libs.global;

import org.json.JSONException;
import org.json.JSONObject;

public class lorretra_main extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "lorretra_main";

    /**
     * Set in onCreate to the running instance and returned by getObj(), so other classes can reach
     * this activity's public methods; it holds whichever instance was created last.
     */
    private static lorretra_main Lorretra_main;

    /**
     * Cancelled in handler case 3 and on the back key; both cancel calls sit in try blocks, so a
     * null timer is tolerated there.
     */
    public Timer timers;
    private ListView lvList;
    private TextView tvResult;
    private Button btScan;
    private ProgressDialog dialog;
    private ScanAdapter adapter;
    /**
     * MACs added on each successful connect; the disconnect button lists them so one can be
     * chosen. Repeated connects to the same watch add the address again.
     */
    private List<String> macList = new ArrayList<>();
    /**
     * Backs the ScanAdapter: it holds scan results while searching and is replaced by menu entries
     * through showMenu after a connect.
     */
    private List<SelectWatch> watchList = new ArrayList<>();
    /**
     * Pending SMS body packets of up to 12 bytes each; smsBleCallback removes the head after each
     * acknowledged write and sends the next one.
     */
    private List<byte[]> smsContentList;
    /**
     * The callback of the current scan, kept so stopScan can hand the same object to
     * watch.stopScan.
     */
    public TimeScanCallback tscb;
    private ViewPager mViewPager;
    private String userid;
    private String status;
    private View step3_box,p_box;
    public static View step1_box,step2_box;
    public WebView box;

    /**
     * The device connectDevice will connect to; null means nothing is chosen, and link() only
     * starts a scan while it is null.
     */
    private SelectWatch selectWatch;
    public Watch watch;
    /**
     * Labels handed to showMenu after a connect; each becomes one SelectWatch entry in the list.
     */
    private String[] menus = new String[]{
            "运动健康", "提醒设置", "设备功能", "设备单位", "设备信息"};
    private String[] sports = new String[]{
            "计步", "睡眠", "心率", "血压", "血氧", "训练", "分段计步", "心率测量", "返回"};
    private String[] alerts = new String[]{
            "久坐", "防丢", "闹钟", "短信", "来电", "应用", "返回"};
    private String[] factions = new String[]{
            "界面选择", "遥控拍照", "查找手环", "翻腕亮屏", "亮度调节", "返回"};
    private String[] units = new String[]{
            "公英制转换", "24小时转换", "返回"};
    private String[] infos = new String[]{
            "同步时间", "同步用户", "同步目标", "电池电量", "固件版本", "恢复出厂", "返回"};


    private global G;

    public  drwebview_lorretra dw;

    private Context context;

    /**
     * 1 or 2, set by step1() and step2(); the back key and the top bar back button call step1()
     * only when it is 2.
     */
    private int step_status = 1;

    /**
     * MAC of the currently connected watch, or empty; disconnectDevice() prefers it over the copy
     * kept in the cookie.
     */
    public String macs = "";

    /**
     * Address the scan looks for: loaded from lorretra_set by link(), set from a QR scan result,
     * cleared by the scan button and by clear_cookie. Any scanned address containing it marks that
     * device for auto-connect.
     */
    private String bind_mac = "";
    private String bind_name = "";

    /**
     * 1 after a QR scan result starts a scan, reset to 0 when that scan ends.
     */
    private int saoma_return = 0;
    /**
     * Reset to 0 in onCreate and after every successful connect.
     */
    private int conglink = 0;
    /**
     * Set to 1 when the scan sees the bound address; onScanEnd then calls connectDevice and resets
     * it. scanDevice and the scan button reset it to 0 before searching.
     */
    private int autoconnect = 0;
    /**
     * Written by handler cases 1, 4 and 20; case 2 reads it to choose the failure call to the
     * page, and onScanEnd skips the fail report once it is success.
     */
    private String link_status = ""; //success|fail|linking|nobind
    /**
     * 1 or 0, set by set_phone_alert; set_phone sends the number with mBleCallback only when it is
     * 1.
     */
    int phone_alert =1;
    /**
     * 1 or 0, set by set_sms_alert; set_sms sends nothing while it is 0.
     */
    int sms_alert = 0;

    private SQLiteDatabase db;
    /**
     * Re-queried after each write; link() walks it to the end, so with several rows the last row's
     * mac and name win.
     */
    private Cursor lorretra_setting;
    private NotificationCollectorService ncs;
    public takePhotos TakePhotos;

    public static String getStrTime(String timeStamp) {
        // Treats timeStamp as whole seconds since the epoch and formats only the date in the
        // default time zone; for example 86400 gives 1970-01-02 in UTC. Text that is not an int,
        // or a value above 2147483647, throws NumberFormatException.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd");
        int i = Integer.parseInt(timeStamp);
        String times = sdr.format(new Date(i * 1000L));
        return times;

    }

    public String getTime() {

        // 获取当前时间, 精确到秒
        long time = System.currentTimeMillis()/1000;

        // 转换成字符串
        String timeText = String.valueOf(time);

        return timeText;
    }

    private void startNotificationListenService() {

        // Starts NotificationCollectorService only on API 18 (JELLY_BEAN_MR2) or above; older
        // systems get a toast and nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent(context, NotificationCollectorService.class);
            startService(intent);
        } else {
            Toast.makeText(context, "手机的系统不支持此功能", Toast.LENGTH_SHORT).show();
        }
    }

    public static lorretra_main getObj() {
        // Returns the instance stored by onCreate, or null if no instance has been created yet.
        return Lorretra_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Order matters here. initView must run before initVariable, which binds the adapter to
        // lvList. initVariable creates watch before it is handed to dw. initData must run before
        // link(), which reads the lorretra_setting cursor.
        super.onCreate(savedInstanceState);
        context=this;
        // Set before anything else so getObj() returns this instance while the rest of setup runs.
        Lorretra_main = this;
        G = new global(context);
        // 设置默认设备驱动
        G.set_cookie("default_driver", "lorretra");

        setContentView(R.layout.lorretra_search);

        initView();
        initVariable();
        step1();
        userid=G.get_userid();
        // dw receives the same watch, mBleCallback and uiHandler that this activity uses, so watch
        // must already exist here.
        dw = new drwebview_lorretra(box,this,watch,mBleCallback,uiHandler);
        // The page gets the user id read from G just above as its userid query parameter.
        dw.go(("file:///android_asset/lorretra/sport_data.html?userid=" + userid));

        conglink=0;

        initData();

        link();

    }

    private void initData(){

        //生成对象

        SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(context);

        db = ordersDBHelper.getWritableDatabase();
        //手动调用onCreate

        ordersDBHelper.onCreate(db);

        // lorretra_set holds the bound watch; remind_setting is keyed by setkey and mac. Both are
        // created only if absent.
        db.execSQL("create table if not exists lorretra_set (id integer primary key,mac text,name text,date text,time text);");

        db.execSQL("create table if not exists remind_setting (id integer primary key,setkey text,setval text,mac text);");

        // Every column is selected so getColumnIndex below can tell which setting columns exist.
        lorretra_setting = db.rawQuery("select * from lorretra_set;",null);

        // set_setting keeps the watch settings in these columns, which the table above lacks.
        for (String column : new String[]{"set_hour_unit", "measure_unit", "device_light", "wrist_on_off"}) {
            // getColumnIndex returns -1 for a missing column, so each absent column is added once
            // and the cursor is re-read so later checks and reads see it.
            if (lorretra_setting.getColumnIndex(column) < 0) {
                db.execSQL("alter table lorretra_set add column " + column + " text;");
                lorretra_setting = db.rawQuery("select * from lorretra_set;", null);
            }
        }

        Log.e("database","数据加载成功");

    }


    private void link(){

        // Does nothing once a link has succeeded; link_status is empty at startup, so the first
        // call always goes on to read the binding.
        if(link_status.equals("success")){

        }else{

            if(lorretra_setting.getCount()>0){

                // moveToNext from the start position visits every row, and the fields keep the
                // last row's values; the cursor is left past the end.
                while (lorretra_setting.moveToNext()){
                    bind_mac = lorretra_setting.getString(lorretra_setting.getColumnIndex("mac"));
                    bind_name = lorretra_setting.getString(lorretra_setting.getColumnIndex("name"));

                }
            }

            Log.e("bind_mac44","+"+bind_mac+"===============");


            // The text 'null' is what clear_cookie writes into mac, so it counts as unbound just
            // like an empty value.
            if(!(bind_mac.equals("")) && !(bind_mac.equals("null")) && (bind_mac != null) && !TextUtils.isEmpty(bind_mac)){

                try {
                    // A scan starts only when no device is chosen yet; any exception from
                    // scanDevice is swallowed here.
                    if(selectWatch==null){
                        scanDevice();
                    }
                }catch (Exception e){

                }
            }else{
                // Without a binding the page is told nobind and the step view is reset.
                uiHandler.sendMessage(uiHandler.obtainMessage(4, "nobind"));
                step1();
            }

        }

    }

    public void goback(){

        this.finish();

    }


    private void initView() {

        // Looks up the views and wires the buttons to onClick; box is the WebView later handed to
        // dw, so this must run before dw is built.
        tvResult = findViewById(R.id.tv_result);
        lvList = findViewById(R.id.lv_list);
        btScan = findViewById(R.id.bt_scan);
        btScan.setOnClickListener(this);

        findViewById(R.id.bt_connect).setOnClickListener(this);
        findViewById(R.id.bt_disconnect).setOnClickListener(this);
        p_box=findViewById(R.id.progressbar_box);

        step1_box=findViewById(R.id.lorretra_step1);
        step2_box=findViewById(R.id.lorretra_step2);
        step3_box=findViewById(R.id.lorretra_step3);

        box=findViewById(R.id.lorretra_step2_webview);
        findViewById(R.id.topbar_back).setOnClickListener(this);
        findViewById(R.id.lorretra_help).setOnClickListener(this);
        findViewById(R.id.btn_sao).setOnClickListener(this);


    }

    private void initVariable() {
        // The adapter shares watchList itself, so list changes appear after notifyDataSetChanged.
        // initWatch must come before initBleNotifyListener, which registers on watch.
        adapter = new ScanAdapter(this, watchList);
        lvList.setAdapter(adapter);
        initWatch();
        checkPermission();
        initBleNotifyListener();


        initListViewListener();
    }


    public void step1(){
        // Hides step1_box, shows step2_box and sets step_status to 1; handler case 6 and both back
        // paths return here.
        step1_box.setVisibility(View.GONE);
        step2_box.setVisibility(View.VISIBLE);
        step_status=1;
    }

    public void step2(){
        // Disconnects macs, empties the scan list and resets the scan button label, then shows
        // step1_box with step_status 2 so back returns through step1().
        disconnectDevice(macs);
        watchList.clear();
        btScan.setText("搜索设备");

        step1_box.setVisibility(View.VISIBLE);
        step2_box.setVisibility(View.GONE);
        step_status=2;
    }

    /**
     * 初始化sdk
     */
    private void initWatch() {
        // Every command and listener in this class goes through this one SDK object.
        watch = Watch.getInstance(this);
    }

    /**
     * 检查6.0以上是否有定位权限、是否打开定位
     */
    private void checkPermission() {
        // Runtime permissions exist only from Android 6.0 (API 23); there, BLE scan results need
        // location permission and location services on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("授权提醒");
                builder.setMessage("请授予访问这个应用程序可以检测蓝牙位置");
                builder.setPositiveButton(android.R.string.ok, null);
                // The permission request runs when the explanation dialog is dismissed, by OK or
                // any other way.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                        }
                    }
                });
                builder.show();
            } else if (!isGpsEnable(context)) {
                // Reached only when permission is already granted; opens location settings with
                // request code 1, which onActivityResult does not act on.
                showMsg(tvResult, "请先打开定位");
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        }
    }



    private void bind(final JSONObject j) {
        // Sends j to getParam.bind_measure on a worker thread; the reply arrives as message 8,
        // which the handler only logs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils httputils = new HttpUtils();
                String post_recode = httputils.sendGet(getParam.bind_measure, j);
                Message message = uiHandler.obtainMessage(8, post_recode);
                uiHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    private boolean uploading(String data) {

        // Wraps data as Base64 inside a JSON envelope carrying the bound MAC and user id, then
        // sends it from a worker thread; the reply arrives as message 7. The method returns false
        // in every case, before the upload finishes.
        try {
            // NO_WRAP keeps the encoded payload on one line inside the JSON string.
            final String base64=getBase64(data);

            JSONObject d=new JSONObject();
            d.put("equipment","lorretra");
            d.put("device_name","x9pro");
            d.put("device_number","1");
            d.put("device_mac",bind_mac);
            d.put("data",base64);
            d.put("userid",userid);
            final String finalData=d.toString();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpUtils httputils = new HttpUtils();
                    String post_recode = "" ;

                    try {

                        post_recode = httputils.sendGet(getParam.dataUploadUrl_measure, finalData);
                        Message message = uiHandler.obtainMessage(7, post_recode);
                        uiHandler.sendMessage(message);
                    } catch (JSONException e) {
                        // The fallback reply uses error -1, so message 7 also receives a
                        // JSON-shaped string when the request fails with a JSONException.
                        Message message = uiHandler.obtainMessage(7, "{\"error\":\"-1\",\"msg\":\""+e.getMessage().toString()+"\"}");
                        uiHandler.sendMessage(message);
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

        }catch (Exception e){

            Log.e("error------",e.getMessage().toString());
        }

        return false;
    }


    /**
     * Created during construction on the main thread, so each case may touch views and the
     * WebView. Messages: 0 refresh list, 1 and 20 data, 2 command failure, 3 stop timer and ask
     * for sport info, 4 link status, 5 connect failure, 6 back to step1, 7 and 8 server replies, 9
     * take photo, 10 to 13 readings passed in from outside, 14 stop measuring.
     */
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    link_status="success";
                    // Data is uploaded before the page sees it; the upload runs on its own thread,
                    // so this does not wait for the server.
                    uploading(msg.obj.toString()); //上传数据
                    // JSONObject.quote escapes quotes, backslashes and control characters, so the
                    // data becomes one JavaScript string literal inside the javascript: URL.
                    String re="javascript:data_back("+JSONObject.quote(msg.obj.toString())+")";
                    dw.go(re);
                    dw.go("javascript:status_box_show(2);");
                    break;
                case 2:

                    try {
                        // nobind shows status box 4, linking suppresses the error while a scan or
                        // connect is running, and any other state calls link_fail().
                        if(link_status.equals("nobind")) {
                            dw.go("javascript:status_box_show(4);");
                        }else if(!(link_status.equals("linking"))){
                            dw.go("javascript:link_fail();");
                        }
                    }catch (Exception e){

                    }

                    break;

                case 3:
                    try {
                        timers.cancel();
                    }catch (Exception e){

                    }

                    // The reply comes back through mBleCallback as message 1 on success or message
                    // 2 on failure.
                    watch.getSportInfo(InfoType.CURRENT_INFO, mBleCallback);

                    break;

                case 4:
                    Log.e("link_status", msg.obj.toString());
                    // link_status is updated before the page is told, so later messages already
                    // see the new state.
                    link_status = msg.obj.toString();
                    String rac = msg.obj.toString();

                    if(rac.equals("success")) {

                        dw.go("javascript:link_success();");
                        // After each successful link the watch clock is synced; its reply also
                        // arrives as message 1 or 2.
                        watch.setTimeToNew(mBleCallback);

                    }else if(rac.equals("linking")){

                        dw.go("javascript: try{ link_on();}catch(e){ }");

                    }else if(rac.equals("nobind")){

                        dw.go("javascript:status_box_show(4);");
                        dw.go("javascript:window.location.reload();");

                    }else{
                        dw.go("javascript:link_fail();");
                    }
                    break;
                case 5:
                    Toast.makeText(context, "链接失败", Toast.LENGTH_SHORT).show();
                    // Clears every selection so the next attempt needs a new choice; the loop
                    // variable shadows the watch field.
                    for (SelectWatch watch : watchList) {
                        watch.setSelect(false);
                    }
                    selectWatch = null;
                    break;
                case 6:
                    step1();
                    break;
                case 7:
                    try{
                        Log.e("post", msg.obj.toString());
                    }catch (Exception e){
                        Log.e("post", "error");
                    }
                    break;
                case 8:
                    //bind
                    Log.e("bind_post", msg.obj.toString());


                    break;
                case 9:
                    // Posted by bleActionListener for type 2581; requires TakePhotos to be
                    // non-null.
                    TakePhotos.take();
                    break;
                case 10:
                    Log.e("msg.obj.toString(2",msg.obj.toString());
                    // Messages 10 to 13 only differ in which page function receives the quoted
                    // text.
                    dw.go("javascript:get_heart_rate_data_back("+JSONObject.quote(msg.obj.toString())+");");
                    break;
                case 11:
                    Log.e("msg.obj.toString()",msg.obj.toString());
                    dw.go("javascript:get_bp_data_back("+JSONObject.quote(msg.obj.toString())+");");
                    break;
                case 12:
                    dw.go("javascript:get_bo_data_back("+JSONObject.quote(msg.obj.toString())+");");
                    break;
                case 13:
                    dw.go("javascript:get_sleep_data_back("+JSONObject.quote(msg.obj.toString())+");");
                    break;
                case 14:
                    dw.go("javascript:stop_heart_rate();");
                    break;

                case 20:
                    Log.e("数据2===>>>",msg.obj.toString());

                    // Message 20 comes from bleHistoryListener and is handled like message 1: it
                    // marks the link as working, uploads the record and passes it to the page.
                    link_status="success";
                    uploading(msg.obj.toString()); //上传数据
                    dw.go("javascript:data_back("+JSONObject.quote(msg.obj.toString())+")");
                    dw.go("javascript:status_box_show(2);");
                    break;
            }
        }
    };
    /**
     * Id shared by the name and content writes of one SMS; set_sms advances it before each
     * message, cycling 2, 3, ..., 64, 1, 2.
     */
    private int smsId=1;
    /**
     * 功能操作回调
     */
    @NonNull
    public BleCallback mBleCallback = new BleCallback() {
        @Override
        public void onSuccess(Object data) {
            String result = data.toString();
            Message message = uiHandler.obtainMessage(1,result);
            uiHandler.sendMessage(message);
        }

        @Override
        public void onFailure(BleException e) {
            showMsg(tvResult, e.getDescription());
            Message message = uiHandler.obtainMessage(2,e.getDescription());
            uiHandler.sendMessage(message);

            Log.e(TAG, e.toString());
        }
    };



    /**
     * 短信发送回调
     */
    BleCallback smsBleCallback = new BleCallback() {
        @Override
        public void onSuccess(Object data) {
            if(smsContentList != null && smsContentList.size() > 0){
                smsContentList.remove(0);
                if(smsContentList.size() > 0){
                    watch.setSmsAlertContent(smsId,smsContentList.get(0),smsBleCallback);
                }else{
                    showMsg(tvResult, "短信内容发送完成");
                }
            }
        }

        @Override
        public void onFailure(BleException e) {
            showMsg(tvResult, e.getDescription());
            Log.e(TAG, e.toString());
        }
    };


    /**
     * 功能通知回调
     */
    BleNotifyListener bleNotifyListener = new BleNotifyListener() {
        @Override
        public void onNotify(Object data) {
            String result = data.toString();
            Message message = uiHandler.obtainMessage(1,result);
            uiHandler.sendMessage(message);

        }
    };

    /**
     * 历史数据回调
     */
    BleHistoryListener bleHistoryListener = new BleHistoryListener() {

        @Override
        public void onHistory(Object data) {

            String result = data.toString();
            Message message = uiHandler.obtainMessage(20,result);
            uiHandler.sendMessage(message);

        }
    };

    /**
     * 手环操作回调
     */
    BleActionListener bleActionListener = new BleActionListener() {
        @Override
        public void onAction(final int type, Object data) {
            Log.e("bleActionListener",String.valueOf(type));

            switch (type) {
                case 2581:
                    Log.e("bleActionListener====",String.valueOf(type));
                    Message message = new Message();
                    message.what = 9;
                    uiHandler.sendMessage(message);
                    break;
                case 2580:
                    TakePhotos.finish();
                    break;
                case 900: //停止测量

                    Message message2 = new Message();
                    message2.what = 14;
                    uiHandler.sendMessage(message2);
                    break;

            }

        }
    };

    private void initBleNotifyListener() {
        // The same two listener objects serve every data kind, so message 1 and message 20 carry
        // records of all types.
        watch.setSportNotifyListener(bleNotifyListener);
        watch.setSleepNotifyListener(bleNotifyListener);
        watch.setHrNotifyListener(bleNotifyListener);
        watch.setBpNotifyListener(bleNotifyListener);
        watch.setBoNotifyListener(bleNotifyListener);
        watch.setStepSectionNotifyListener(bleNotifyListener);
        watch.setTrainNotifyListener(bleNotifyListener);
        watch.setStepHistoryListener(bleHistoryListener);
        watch.setSleepHistoryListener(bleHistoryListener);
        watch.setHrHistoryListener(bleHistoryListener);
        watch.setBpHistoryListener(bleHistoryListener);
        watch.setBoHistoryListener(bleHistoryListener);
        watch.setStepSectionHistoryListener(bleHistoryListener);
        watch.setTrainHistoryListener(bleHistoryListener);
        // Registered once from initVariable during onCreate.
        watch.setActionListener(bleActionListener);
    }

    private void initListViewListener() {
        // Tapping an entry that is not connected selects it and connects at once; entries
        // reporting isConnect() are ignored.
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectWatch clickWatch = watchList.get(position);
                if (!clickWatch.isConnect()) {
                    radioSelectDevice(clickWatch);
                }
            }
        });
    }

    /**
     * 设置手环时间制式
     */
    public void set_hour_unit(String value) {
        // Any value other than 24, including 12 and unknown text, selects 12-hour time, and a null
        // value throws; the original text is what gets stored.
        HourType hourType;
        switch (value) {
            case "24":
                hourType = HourType.HOUR_24;
                break;
            case "12":
            default:
                hourType = HourType.HOUR_12;
                break;
        }
        watch.setHourUnit(hourType, mBleCallback);
        set_setting("set_hour_unit",value);
    }

    /**
     * 设置手环测量单位
     */
    public void set_measure_unit(String value) {
        // Only 'metric' selects metric; any other text falls to inch. The value is stored as
        // given.
        MeasureType measureType;
        switch (value) {
            case "metric":
                measureType = MeasureType.MEASURE_METRIC;
                break;
            case "inch":
            default:
                measureType = MeasureType.MEASURE_INCH;
                break;
        }
        watch.setMeasureUnit(measureType, mBleCallback);
        set_setting("measure_unit",value);
    }

    /**
     * 设置手环翻腕亮屏功能
     */
    public void set_wrist_on_off(String value) {
        // Only 'false' turns it off and any other text means on. Unlike the other setters it
        // stores the normalized 'true' or 'false', so 'yes' is saved as true.
        Boolean wristOn;
        switch (value) {
            case "false":
                wristOn = false;
                break;
            case "true":
            default:
                wristOn = true;
                break;
        }

        watch.setWristOnOff(wristOn, mBleCallback);
        set_setting("wrist_on_off",wristOn.toString());
    }

    /**
     * 设置手环久坐功能
     */
    public void setting_set_jiuzuo(String value,String time_o,String time_t) {


        // 'false' turns the alert off and any other text on; the window runs from time_o to
        // time_t, with the other Sedentary and Clock flags fixed. This setting is not written to
        // lorretra_set.
        Boolean enabled;

        switch (value) {
            case "false":
                enabled = false;
                break;
            case "true":
            default:
                enabled = true;
                break;
        }

        Sedentary sedentary = new Sedentary(enabled, true,
                new Clock(time_o, false),
                new Clock(time_t, false));
        watch.setSedentaryAlert(sedentary, mBleCallback);

        Log.e("ccccccccccccccc","AAAAAAAAAAAAAAAAAAAAAAAA-->" + mBleCallback + "--->" + sedentary);

    }

    /**
     * 设置手环亮度
     */
    public void set_device_light(String value) {
        // Clamped to 0..2, so '5' becomes 2 and '-1' becomes 0; non-numeric text throws
        // NumberFormatException before the watch is called.
        Integer level = Integer.parseInt(value);
        if (level < 0) {
            level = 0;
        }
        if (level > 2) {
            level = 2;
        }
        watch.setDeviceLight(level, mBleCallback);
        set_setting("device_light",level.toString());
    }

    /**
     * 获取电池信息
     */
    public void get_battery_info(){
        // The level comes back through mBleCallback as message 1, so the page receives it through
        // data_back.
        watch.getBatteryInfo(mBleCallback);
    }


    /**
     * 更新用户信息
     */
    public void set_user_info_(Integer height,Integer weight){

        watch.setUserInfo(new User(height,weight), mBleCallback);

    }


    /**
     * 开启遥控拍照
     */
    public void set_camera_notify() {
        // Open and close differ only in the CameraType sent; the watch's shutter presses then
        // arrive through bleActionListener.
        watch.setCameraNotify(CameraType.OPEN_CAMERA_VIEW, mBleCallback);
    }

    /**
     * 关闭遥控拍照
     */
    public void set_camera_close() {
        watch.setCameraNotify(CameraType.CLOSE_CAMERA_VIEW, mBleCallback);
    }

    /**
     * 查找手环
     */
    public void find_device(String value) {
        // Only 'false' cancels the search; any other text starts it.
        FindType findType;
        switch (value) {
            case "false":
                findType = FindType.CANCLE_FIND_DEVICE;
                break;
            case "true":
            default:
                findType = FindType.FIND_DEVICE;
                break;
        }
        watch.findDevice(findType, mBleCallback);
    }

    /**
     * 来电提醒开关
     */
    public void set_phone_alert(boolean enable){

        // Only records the flag; nothing is sent to the watch until set_phone.
        if (enable) {
            phone_alert = 1;
        } else {
            phone_alert = 0;
        }

    }

    public void set_phone(String phone) {
        // With the flag off the number is still sent through set_phone_stop, but with a null
        // callback, so no result reaches the page.
        if(phone_alert == 1){
            watch.setPhoneAlert(PhoneType.PHONE_NUMBER, phone, mBleCallback);
        }else{
            set_phone_stop(phone);
        }

    }

    public void set_phone_stop(String phone) {

        watch.setPhoneAlert(PhoneType.PHONE_NUMBER, phone, null);
    }




    public void set_sms_alert(boolean enable){

        if (enable) {
            sms_alert = 1;
        } else {
            sms_alert = 0;
        }

    }

    public void set_sms(String num,String sim) {

        // The body is encoded and split before the id advances; the name write below then starts
        // the content chain.
        if (sms_alert == 1) {

            try {
                smsContentList = getSmsContentByteList(sim);

                // The id advances before every message: 63 becomes 64, 64 wraps to 1, so ids stay
                // within 1..64 and consecutive messages differ.
                if (smsId <= 63) {
                    smsId++;
                } else {
                    smsId = 1;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The sender name goes first. Content packets start only after the name write
            // succeeds, and then run one at a time through smsBleCallback.
            watch.setSmsAlertName(PhoneType.PHONE_NUMBER, smsId, num, new BleCallback() {
                @Override
                public void onSuccess(Object data) {
                    if (smsContentList != null && smsContentList.size() > 0) {
                        showMsg(tvResult, "短信名称发送完成");
                        watch.setSmsAlertContent(smsId,smsContentList.get(0),smsBleCallback);

                    }

                }

                @Override
                public void onFailure(BleException e) {

                    showMsg(tvResult, "执行失败");
                    Log.e(TAG, e.toString());

                }
            });
        }
    }




    /**
     * 防丢提醒设置
     */
    public void setting_set_diu(boolean enable){

        // 20 is passed as a fixed second argument on every call, and the result arrives as message
        // 1 or 2.
        watch.setLostAlert(enable, 20, mBleCallback);

    }

    public void get_heart_rate_data_(String post_recode) {

        // These four public entry points hand text to the page through the handler, so they can be
        // called from any thread; each maps to its own message, here 10, and its own page
        // function.
        Log.e("==============1",post_recode);
        Message message = uiHandler.obtainMessage(10, post_recode);
        uiHandler.sendMessage(message);

    }

    public void get_bp_data_(String post_recode) {

        Log.e("==============2",post_recode);
        Message message = uiHandler.obtainMessage(11, post_recode);
        uiHandler.sendMessage(message);

    }

    public void get_bo_data_(String post_recode) {

        Log.e("==============3",post_recode);
        Message message = uiHandler.obtainMessage(12, post_recode);
        uiHandler.sendMessage(message);

    }

    public void get_sleep_data_(String post_recode) {

        Log.e("==============4",post_recode);
        Message message = uiHandler.obtainMessage(13, post_recode);
        uiHandler.sendMessage(message);

    }

    public void set_setting(String name,String value){

        // The column name is spliced into the SQL, so only fixed column names may be passed here;
        // the value is bound as a parameter. With no WHERE clause, every row of lorretra_set is
        // updated.
        db.execSQL("update lorretra_set set "+name+"=?", new Object[]{value});

        // The cursor is a snapshot, so it is re-queried after every write to keep link() and
        // write_cookie() reading current rows.
        lorretra_setting.close();
        lorretra_setting = db.rawQuery("select * from lorretra_set;",null);

        // 同时记入 cookie lorretra_watch 的 "setting"，设置页打开时带上
        try {
            // The cookie holds a JSON object whose setting member keeps the latest value per name;
            // an empty cookie starts a new object, and unparsable text ends in the catch without
            // changing the cookie.
            String saved = G.get_cookie("lorretra_watch");
            JSONObject watch_cookie = saved.equals("") ? new JSONObject() : new JSONObject(saved);
            JSONObject setting = watch_cookie.optJSONObject("setting");
            // put returns the same object, so the nested setting is updated and reattached in one
            // statement; for example name device_light and value 2 give
            // {"setting":{"device_light":"2"}}.
            watch_cookie.put("setting", (setting == null ? new JSONObject() : setting).put(name, value));
            G.set_cookie("lorretra_watch", watch_cookie.toString());
        } catch (JSONException e) {
            Log.e("lorretra_watch", e.getMessage());
        }
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_connect: //连接
                connectDevice();
                break;
            case R.id.bt_disconnect: //断开
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The list shows each MAC recorded in macList; picking one disconnects only that
                // address.
                String[] strings = macList.toArray(new String[0]);
                builder.setItems(strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        disconnectDevice(macList.get(which));
                    }
                });
                builder.create().show();
                break;
            case R.id.bt_scan: //搜索设备
                // Clearing bind_mac turns the scan into a plain search: no address matches,
                // nothing auto-connects, and the user picks from the list.
                bind_mac = "";
                autoconnect = 0;
                scanDevice();
                break;
            case R.id.lorretra_help:
                Intent startIntent2 = new Intent(context.getApplicationContext(), help.class);
                startActivity(startIntent2);
                break;
            case R.id.btn_sao: //扫码

                Intent startIntent = new Intent(context.getApplicationContext(), saoma.class);

                // Request code SAOMA_RETURN is the one onActivityResult reads as the scan result.
                startActivityForResult(startIntent,getParam.SAOMA_RETURN);

                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_down_out);
                break;
            case R.id.topbar_back: //返回
                // Back acts only in state 2; in state 1 this button does nothing here.
                if(step_status==2){
                    step1();
                }
                break;
            case R.id.tv_result: //清空结果
                tvResult.setText("");
                break;
            default:
                break;
        }
    }


    //扫描设备
    public void scanDevice(){
        // The same button starts and stops a search, and its label decides which. A start clears
        // the list, tells the page linking and runs a timed scan; a stop cancels it and relabels
        // the button.
        autoconnect = 0;
        // With airplane mode on no scan starts; only a toast is shown.
        if(Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
            Toast.makeText(getApplicationContext(), "请先关闭飞行模式", Toast.LENGTH_LONG).show();
        }else{

            BluetoothAdapter blueadapter=BluetoothAdapter.getDefaultAdapter();

            // With Bluetooth off, this asks the system to make the device discoverable for 200
            // seconds, which also prompts to turn Bluetooth on, and returns without scanning.
            if(!(blueadapter.isEnabled())) {

                Intent in = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");

                in.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION",200);

                startActivity(in);
            }else{

                // The label text, not a flag, tracks whether a scan is running.
                if (btScan.getText().toString().indexOf("停止搜索")>=0) {
                    stopScan();
                    p_box.setVisibility(View.INVISIBLE);
                    btScan.setText("重新搜索");
                    btScan.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_view_border3));
                } else {
                    watchList.clear();
                    uiHandler.sendEmptyMessage(0);
                    uiHandler.sendMessage(uiHandler.obtainMessage(4, "linking"));
                    p_box.setVisibility(View.VISIBLE);
                    btScan.setText("停止搜索");
                    btScan.setBackgroundColor(Color.parseColor("#8C8C8C"));
                    // The scan callback reads bind_mac and autoconnect, so a QR result or the scan
                    // button must set them before this point.
                    tscb = new TimeScanCallback(5000L,"") {
                        @Override
                        public void onScanEnd() {
                            saoma_return = 0; // 清除扫码状态
                            p_box.setVisibility(View.INVISIBLE);
                            showMsg(tvResult, "扫描结束");
                            btScan.setText("搜索设备");
                            btScan.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_view_border3));

                            Log.e("autoconnect",autoconnect+bind_mac);

                            // A pending auto-connect connects to the device found for bind_mac;
                            // otherwise the page gets fail unless a link already succeeded.
                            if(autoconnect==1){
                                connectDevice();
                                autoconnect = 0;
                            }else{
                                if(!link_status.equals("success")) {
                                    uiHandler.sendMessage(uiHandler.obtainMessage(4, "fail"));
                                }
                            }

                        }




                        @Override
                        public void onFilterLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

                            try {

                                Log.e("getAddress="+device.getAddress(),"+"+bind_mac);

                                if(!TextUtils.isEmpty(bind_mac)) {
                                    // A substring test, so the full address or a part of it
                                    // matches; the device is added and selected here, and the
                                    // repeat check below then finds it, so it is not added a
                                    // second time.
                                    if(device.getAddress().indexOf(bind_mac)>=0){
                                        watchList.add(new SelectWatch(device, rssi));

                                        SelectWatch clickWatch = watchList.get(watchList.size()-1);
                                        clickWatch.setSelect(true);
                                        selectWatch = clickWatch;
                                        autoconnect = 1;
                                    }
                                }

                            } catch (Exception e) {
                                Log.e("jsonerror",e.getMessage());
                            }


                            // A linear check by address keeps each device in the list once while
                            // the scan reports it again and again.
                            boolean isRepeat = false;
                            for (int i = 0; i < watchList.size(); i++) {
                                try {
                                    if (watchList.get(i).getDevice().getAddress().equals(device.getAddress())) {
                                        isRepeat = true;
                                    }
                                } catch (Exception ex) {
                                }
                            }


                            if (!isRepeat) {
                                Log.e(TAG, "onLeScan() called with: device = [" + device.getName() + "], rssi = [" + rssi + "], scanRecord = [" + scanRecord + "]");


                                // The add and notifyDataSetChanged run on the UI thread, where the
                                // adapter reads watchList.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        watchList.add(new SelectWatch(device, rssi));

                                        uiHandler.sendMessage(uiHandler.obtainMessage(4, "linking"));
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    };
                    watch.startScan(tscb);
                }
            }
        }



    }


    private void stopScan() {
        // Uses the tscb of the scan started in scanDevice; it is called only while the button
        // shows the stop label.
        watch.stopScan(tscb);
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        // Needs selectWatch; without one only a message in tvResult is shown.
        if (selectWatch != null) {
            uiHandler.sendMessage(uiHandler.obtainMessage(4, "linking"));//连接中
            showProgress("正在连接" + selectWatch.getDevice().getAddress() + "...");
            // On success the MAC is kept in memory, in the cookie and in lorretra_set, so later
            // launches can reconnect through link().
            watch.connect(selectWatch.getDevice(), true, new BleConnectCallback() {
                @Override
                public void onConnectSuccess() {

                    // On success: remember the MAC, show the menu, persist the binding, report
                    // success (which syncs the clock), then send a default sedentary window from
                    // 00:00 to 22:00.
                    String mac=selectWatch.getDevice().getAddress();
                    macs=mac;
                    bind_mac=mac;
                    macList.add(mac);
                    dismissProgress();
                    showMsg(tvResult, "连接成功");

                    G.set_cookie("lorretra_watch_mac",mac);

                    // showMenu replaces the scan list with menu entries and posts message 6, which
                    // returns to step1.
                    showMenu(menus);

                    write_cookie(mac, selectWatch.getDevice().getName());
                    conglink = 0; //链接状态更新
                    uiHandler.sendMessage(uiHandler.obtainMessage(4, "success"));

                    Sedentary sedentary = new Sedentary(true, true,
                            new Clock("00:00", false),
                            new Clock("22:00", false));
                    watch.setSedentaryAlert(sedentary, mBleCallback);
                }

                @Override
                public void onConnectFailure(BleException e) {

                    dismissProgress();
                    showMsg(tvResult, "连接失败");

                    // Message 5 shows a toast, clears every selection and resets selectWatch.
                    Message message = uiHandler.obtainMessage(5,"fail");
                    uiHandler.sendMessage(message);

                    Log.e(TAG, "onConnectFailure: " + e.toString());
                }
            });
        } else {
            showMsg(tvResult, "请选择设备");
        }

    }

    // 保存绑定设备信息
    private void write_cookie(String mac,String name) {

        // 使用 SimpleDateFormat 格式化和解析日期
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        // lorretra_set is kept as a single binding: if any row exists, all rows are overwritten;
        // otherwise one row is inserted. The date column is human-readable, while time holds epoch
        // milliseconds.
        if(lorretra_setting.getCount()>0){
            // Only these four columns are set, so stored settings such as device_light survive a
            // rebind.
            String sql="mac=?,name=?,date=?,time=?";

            db.execSQL("update lorretra_set set " + sql,
                    new Object[]{mac, String.valueOf(name), df.format(new Date()), String.valueOf(System.currentTimeMillis())});

        }else{



            String sql="?,?,?,?";

            // id is an integer primary key, so SQLite assigns it; the first row in an empty table
            // gets 1, the row clear_cookie targets.
            db.execSQL("insert into lorretra_set (mac,name,date,time) values ("+sql+");",
                    new Object[]{mac, String.valueOf(name), df.format(new Date()), String.valueOf(System.currentTimeMillis())});

        }

        lorretra_setting.close();
        lorretra_setting = db.rawQuery("select * from lorretra_set;",null);


    }

    public void clear_cookie(){


        // Writes the text 'null' rather than SQL NULL, and only in row id 1; link() treats that
        // text as no binding, and the other columns stay.
        db.execSQL("update lorretra_set set mac='null' where id=1" );

        lorretra_setting.close();
        lorretra_setting = db.rawQuery("select * from lorretra_set;",null);

        bind_mac = "";

        Log.e("clear_cookie","+"+bind_mac+"===============");

    }

    /**
     * 断开连接
     */
    public void disconnectDevice() {

        // Takes the MAC from macs, else from the lorretra_watch_mac cookie; with neither, nothing
        // is sent.
        String mac = "";
        if(macs!=""){
            mac = macs;
        }else if(G.get_cookie("lorretra_watch_mac",context) != ""){
            mac = G.get_cookie("lorretra_watch_mac",context);
        }

        if(mac != ""){
            disconnectDevice(mac);
        }

    }

    public void disconnectDevice(String mac) {
        // Success and failure both report nobind to the page; only success clears macs,
        // selectWatch and the stored binding.
        watch.disconnect(mac, new BleCallback() {
            @Override
            public void onSuccess(Object data) {
                macs="";
                selectWatch=null;

                clear_cookie();

                Log.d("", "断开成功");
                uiHandler.sendMessage(uiHandler.obtainMessage(4, "nobind"));//解绑

            }

            @Override
            public void onFailure(BleException e) {
                uiHandler.sendMessage(uiHandler.obtainMessage(4, "nobind"));
                showMsg(tvResult, "断开操作失败,请重试");
                Log.e(TAG, "onFailure: " + e.toString());
            }
        });
    }


    /**
     * 短信内容需要分包发送，每包12字节
     *
     * @param smsContent 短信内容
     * @return 返回短信内容拆分包
     * @throws UnsupportedEncodingException
     */
    private List<byte[]> getSmsContentByteList(String smsContent) throws UnsupportedEncodingException {
        List<byte[]> list = new ArrayList<>();
        // UTF-16BE without a byte order mark gives 2 bytes per BMP character, so one packet holds
        // 6 characters: 14 characters make 28 bytes and split into 12, 12 and 4. An empty body
        // gives an empty list, and set_sms then sends the name only.
        byte[] contentBytes = smsContent.getBytes("UnicodeBigUnmarked");
        int index = 0;

        while (contentBytes.length > index) {
            int cmdLength = contentBytes.length - index;
            if (cmdLength >= 12) {
                cmdLength = 12;
            }
            byte[] sms = new byte[cmdLength];
            System.arraycopy(contentBytes, index, sms, 0, cmdLength);
            list.add(sms);
            index = index + 12;
        }

        return list;
    }

    private void radioSelectDevice(SelectWatch clickWatch) {
        // Tapping an entry whose isSelect() is true clears the selection, so connectDevice only
        // asks for a device; tapping another makes it the single selection and connects at once.
        if (clickWatch.isSelect()) {
            for (SelectWatch watch : watchList) {
                watch.setSelect(false);
            }

            selectWatch = null;
        } else {
            for (SelectWatch watch : watchList) {
                watch.setSelect(false);
            }
            selectWatch = clickWatch;

        }

        connectDevice();
        // Message 0 refreshes the list after the selection change.
        uiHandler.sendEmptyMessage(0);
    }


    public void saoma_return(String return_mac){

        // Takes the MAC read by the QR scan, trimmed of surrounding spaces, as the address to look
        // for, then scans so onFilterLeScan can auto-connect when it appears.
        Log.e("看我这里",return_mac);

        saoma_return = 1;

        bind_mac = return_mac.trim();

        scanDevice();



    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Only the QR scan request is handled; a result with no data throws inside the try and is
        // only logged.
        switch(requestCode){
            case getParam.SAOMA_RETURN:
                try {

                    String result = data.getExtras().getString("result");
                    saoma_return(result);

                } catch (Exception e){
                    Log.e("getExtras",e.getMessage());
                }

                break;


        }

    }

    private void showMenu(String[] menus) {
        // One SelectWatch per label, built with the label constructor; message 6 then switches the
        // view back to step1.
        watchList.clear();
        for (int i = 0; i < menus.length; i++) {
            watchList.add(new SelectWatch(menus[i], true));
        }
        Message message = uiHandler.obtainMessage(6,"");
        uiHandler.sendMessage(message);
    }

    public void showMsg(View view, String msg) {
        ((TextView) view).setText(msg);
    }

    public static final boolean isGpsEnable(Context context) {
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either the GPS or the network location provider is on.
        return gps || network;
    }

    public void showProgress(String msg) {
        // Dismisses any earlier dialog first so only one spinner shows; it cannot be closed by
        // tapping outside.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(msg);
        dialog.show();
    }

    public void dismissProgress() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    //Base64编码
    public static String getBase64(String str) {
        String result="";
        if (str != null) {
            try {
                // UTF-8 bytes encoded without line breaks; 'abc' gives 'YWJj', and null gives an
                // empty string.
                result = new String(android.util.Base64.encode(str.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            }
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back cancels timers, then in state 2 returns to step1 and consumes the key; otherwise
        // the default back handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            try {
                timers.cancel();
            }catch (Exception e){

            }

            if (step_status==2) {

                    step1();

                return true;
            }



        }
        return super.onKeyDown(keyCode, event);
    }
}
