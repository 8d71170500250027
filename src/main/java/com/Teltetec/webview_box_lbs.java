/*
 * Shows the page named by the url extra and keeps an AMap location client running so the page can
 * poll the latest position. onCreate loads the page only once fine location is granted; init_libs
 * then builds the client and start_first_lbs starts it in high-accuracy mode. Each fix becomes
 * JSON in mLocationListener, is posted to ihandler and stored in LOCATION, which getLocation_3
 * returns as text; its first call after a result rebuilds the client in device-sensor mode every
 * 4.5 seconds. LOCATION_START guards the start methods, and mpt_pay plays numbered countdown
 * sounds.
 */
package com.Teltetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.TangJian.TelteTec.R;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import libs.drwebview;
import libs.getParam;
import libs.global;

import org.json.JSONException;
import org.json.JSONObject;

public class webview_box_lbs extends AppCompatActivity {

    /**
     * Instance returned by getObj; null before the first onCreate and after the latest instance is
     * destroyed.
     */
    private static webview_box_lbs Webview_box_lbs = null;

    private SoundPool mSoundPool = null;
    /**
     * Maps the numbers taken by mpt_pay, 1 to 5, to SoundPool sample ids; filled by initSP.
     */
    private HashMap<Integer, Integer> soundID = new HashMap();
    private AssetManager aManager;
    private global G;

    private Context context;
    private WebView WebView;
    private ProgressBar progressBar;
    private drwebview wb;

    private String go_url;
    /**
     * Latest result from ihandler: a fix with status "1", or only status "-1" after a failure;
     * null until the first result.
     */
    private JSONObject LOCATION = null;
    private JSONObject FIRST_LOCATION = null;
    public String res = "{}";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
        context = this;

        G = new global(context);
        Webview_box_lbs = this;

        //状态栏颜色
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#3f3f5a"));
        }

        Bundle bundle = getIntent().getExtras();
        FrameLayout toobar = findViewById(R.id.toobar);
        if(bundle.getString("title")!=null && bundle.getString("title")!=""){
            bundle.getString("title");
        }

        aManager = getAssets();
        try {
            // A load failure is only logged; samples loaded before it stay playable.
            initSP();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            String toobar_lock = bundle.getString("toobar");
            if(toobar_lock.equals("true")){
                toobar.setVisibility(View.VISIBLE);
            }else if(toobar_lock.equals("false")){
                toobar.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }

        // Everything below runs only when location permission is already granted. Otherwise
        // WebView and mLocationClient stay null, which goback checks for, until the user grants
        // it and onRequestPermissionsResult recreates the screen.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }else{

            try{
                // A missing key opens the 404 page.
                go_url = bundle.getString("url", "file:///android_asset/templates/error/404.html?notarget=1");
            }catch (Exception e){
                go_url = "file:///android_asset/templates/error/404.html?notarget=1";
            }
            Log.e("go_url",go_url);

            initViews();

            wb = new drwebview(WebView,this,this);
            wb.setToobar(toobar);
            wb.setProgressBar(progressBar);
            wb.go(go_url);

            initEvents();

            // Must come before start_first_lbs, which uses mLocationClient and mLocationOption;
            // both are null until init_libs runs.
            init_libs();
            start_first_lbs();
        }
    }

    /**
     * Checks only the GPS provider. When it is off, a dialog offering location settings is shown
     * and false returns at once; either button later finishes the activity, the positive one after
     * launching the settings screen.
     */
    public boolean isOpen() {
        boolean t=false;
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gps) {
            t=true;
        } else{
            final AlertDialog alerts = new AlertDialog.Builder(context).create();
            alerts.setTitle("开启GPS");
            alerts.setMessage("运动功能需要开启GPS,请设置打开!");
            alerts.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alerts.hide();
                    webview_box_lbs.this.finish();
                }
            });
            alerts.setButton(DialogInterface.BUTTON_POSITIVE, "开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent,0);
                    webview_box_lbs.this.finish();
                }
            });
            alerts.show();
        }
        return t;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial leaves the screen without a page and asks again only on a new launch;
        // grantResults is empty when the request was interrupted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化音效播放
     * @throws Exception
     */
    private void initSP() throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(2);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        } else {
            mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        }
        // Key 1 is three, 2 two, 3 one and 4 go, so calling mpt_pay with "1" to "4" in turn plays
        // a countdown; key 5 is assets.mp3 from the APK assets.
        soundID.put(1, mSoundPool.load(this, R.raw.three, 1));
        soundID.put(2, mSoundPool.load(this, R.raw.two, 1));
        soundID.put(3, mSoundPool.load(this, R.raw.one, 1));
        soundID.put(4, mSoundPool.load(this, R.raw.go, 1));
        soundID.put(5, mSoundPool.load(getAssets().openFd("assets.mp3"), 1));
    }
    //播放音效
    public void mpt_pay(String num){
        // num must be a decimal string: "2" plays the second sample, non-numeric text throws
        // NumberFormatException, and a number outside 1 to 5 makes soundID.get return null, which
        // throws when unboxed for play. A sample still loading may play nothing.
        int N = Integer.parseInt(num);
        //调用方法式播放声音
        mSoundPool.play(soundID.get(N), 1, 1, 0, 0, 1);
    }


    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        WebView = findViewById(R.id.WebView);
    }

    private void initEvents() {
    }

    class MyButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            webview_box_lbs.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            switch (view.getId()) {
                case R.id.topbar_back:
                    goback();
                    break;
                default:break;
            }
        }
    }


    public void goback(){
        // stoplbs only sets the guard; the client is released by onDestroy below.
        stoplbs();
        // 未授权定位时定位和页面均未初始化
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        if (WebView != null) {
            WebView.loadData("<a></a>", "text/html", "utf-8");
        }
        finish();
    }


    public static webview_box_lbs getObj() {
        return Webview_box_lbs;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSoundPool != null) mSoundPool.release();
        // Cleared only while it still points at this instance, so a newer instance, such as one
        // made by recreate, keeps its reference.
        if (Webview_box_lbs == this) Webview_box_lbs = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity; goback also releases the location client.
        goback();
    }

    /**
     * 0 until getLocation_3 has swapped the client into device-sensor mode, then 1, so the swap
     * happens once.
     */
    public int no_first = 0;

    /**
     * With no result yet it returns "{}". The first call after a result destroys the high-accuracy
     * client, builds a new one and starts it through startlbs; later calls just return LOCATION as
     * text. Errors during the swap are swallowed and LOCATION is still returned.
     */
    public String getLocation_3() {
        Log.e("getLocation_3",".............................");
        if (LOCATION != null) {
            Log.e("getLocation_3","javascript:getCurrent_back('"+ LOCATION.toString() +"')");
            try {
                if(no_first == 0) {
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                    // Cleared so startlbs passes its guard; if GPS is off, isOpen shows its dialog
                    // and the new client is not started.
                    LOCATION_START = 0;
                    no_first = 1;
                    init_libs();
                    startlbs();
                }
            }catch (Exception e){

            }
            return LOCATION.toString();
        }else{
            return "{}";
        }
    }



    /**
     * 判断是否开启定位
     */
    public boolean is_open_gps(){
        Log.e("---------------->","yes");
        LocationManager locationManager
                = (LocationManager) webview_box_lbs.this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Unlike isOpen, either the GPS or the network provider counts as enabled.
        if (gps || network) {
            Log.e("---------------->","true");
            return true;
        } else {
            return false;
        }
    }
    /**
     * Opens location settings but, unlike isOpen's positive button, keeps the activity open.
     */
    public void open_gps_(){
        Log.e("open_gps","open_gps");
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivity(intent);
    }



    //=============================================================
    //定位开始
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption  = null;
    /**
     * 0 when a start method may start the client; 1 once started, after any result, or after
     * stoplbs. Only getCurrent and getLocation_3 set it back to 0.
     */
    public int LOCATION_START=0;
    /**
     * Each call makes a new client and a fresh options object with address lookup on; mode and
     * interval are set later by start_first_lbs or startlbs.
     */
    public void init_libs(){

        // 初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        // 设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        // 设置返回地址信息
        mLocationOption.setNeedAddress(true);

    }

    /**
     * Returns an empty string at once; the position arrives later in LOCATION, read through
     * getLocation_3. Clearing the guard first lets startlbs run even when the client is already
     * marked started.
     */
    public String getCurrent(){
        LOCATION_START = 0;
        startlbs();
        return "";
    }

    //高德定位第一次定位，高精度模式
    public void start_first_lbs() {
        // Continuous updates in high-accuracy mode at the client's default interval.
        if(LOCATION_START==0){
            Log.e("amap==>", "开始定位");
            //设置定位参数
            mLocationOption.setOnceLocation(false);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
            LOCATION_START = 1;
        }
    }

    //开始定位
    public void startlbs(){

        if(isOpen() && LOCATION_START==0){
            Log.e("amap==>2", "开始定位");
            //设置定位参数
            mLocationOption.setOnceLocation(false);
            // 4500 ms between updates in device-sensor mode.
            mLocationOption.setInterval(4500);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors); //改成设备模式
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
            LOCATION_START = 1;
        }
    }

    //停止定位
    public void stoplbs(){
        // Only sets the guard so later start calls are skipped; it does not call stopLocation, so
        // updates keep arriving.
        LOCATION_START = 1;
    }

    /**
     * Built during activity construction, so it runs on the main thread. Both cases set
     * LOCATION_START to 1, blocking further starts until getCurrent or getLocation_3 clears it.
     */
    public Handler ihandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case getParam.GET_LOCATION_SUCCESS:
                    LOCATION_START = 1;
                    try {
                        // If msg.obj is not valid JSON, LOCATION keeps its previous value.
                        LOCATION = new JSONObject(msg.obj.toString());
                        LOCATION.put("status","1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("returnnn",msg.obj.toString());
                    break;
                case getParam.GET_LOCATION_FAIL:
                    LOCATION_START = 1;
                    try {
                        // A failure replaces any earlier fix, so getLocation_3 then returns
                        // {"status":"-1"}.
                        LOCATION = new JSONObject();
                        LOCATION.put("status","-1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                // Error code 0 marks a valid fix.
                if (amapLocation.getErrorCode() == 0) {
                    JSONObject j = new JSONObject();
                    try {
                        j.put("lat",amapLocation.getLatitude());
                        j.put("lng",amapLocation.getLongitude());
                        j.put("address",amapLocation.getAddress());
                        j.put("city",amapLocation.getCity());
                        j.put("street",amapLocation.getStreet());
                        j.put("province",amapLocation.getProvince());
                        j.put("district",amapLocation.getDistrict());
                        j.put("gps_status",amapLocation.getGpsAccuracyStatus());

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(amapLocation.getTime());
                        // getTime is epoch milliseconds, formatted in the device's default time
                        // zone on a 24-hour clock.
                        j.put("time",df.format(date));

                        // Sent as a JSON string, which ihandler parses back into LOCATION.
                        ihandler.sendMessage(ihandler.obtainMessage(getParam.GET_LOCATION_SUCCESS,j.toString()));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Only error code 12 is reported as a failure; any other error is just logged
                    // and LOCATION keeps its last value.
                    if(amapLocation.getErrorCode()==12){
                        ihandler.sendMessage(ihandler.obtainMessage(getParam.GET_LOCATION_FAIL));
                    }
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }
        }
    };
}
