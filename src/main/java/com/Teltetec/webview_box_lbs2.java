/*
 * Hosts a WebView that loads the URL given in the intent extras, plays short numbered sounds from
 * a SoundPool, and gets device location through the AMap location client. getCurrent asks for a
 * single fix and startrun asks for continuous tracking. Both rebuild the client through init_libs
 * and then call startlbs. Each fix is turned into a JSON object in the listener and posted to the
 * handler. The handler passes it to the page by running getCurrent_back in the WebView. A static
 * field exposes the live instance through getObj, so other code can reach these public methods.
 */
package com.Teltetec;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.TangJian.TelteTec.R;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.HashMap;
import java.util.Timer;

import libs.drwebview;
import libs.getParam;
import libs.global;

import org.json.JSONException;
import org.json.JSONObject;

public class webview_box_lbs2 extends AppCompatActivity {
    private Context context;
    /**
     * Holds the most recently created instance for getObj; onDestroy clears it only while it still
     * points to this activity, so destroying an older instance never erases a newer one.
     */
    private static webview_box_lbs2 Webview_box_lbs2;
    private ProgressBar progressBar;
    private WebView WebView;
    private Button gourl,startLocation;
    private String go_url;
    private drwebview wb;
    private  AssetManager aManager;
    private SoundPool mSoundPool = null;
    /**
     * Maps the small keys used by mpt_pay onto SoundPool sample ids; initSP fills keys 1 to 5.
     */
    private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();
    private global G;
    private Timer timer;
    private getParam P=new getParam();
    private JSONObject s=new JSONObject();
    public String res="{}";
    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;
    /**
     * When true, the next location callback is treated as a one-shot reply: it is tagged and the
     * client is stopped; getCurrent sets it, and the listener and stoplbs clear it.
     */
    private boolean setOnceLocation=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
        this.context=this;
        G = new global(this.context);
        Webview_box_lbs2=this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //由窗口绘制系统栏背景
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(Color.parseColor("#3f3f5a"));
        }

        // 首先定义获取传递参数
        Bundle b = this.getIntent().getExtras();
        FrameLayout toobar = findViewById(R.id.toobar);
        String title = "";
        if (b.getString("title") != null && b.getString("title") != "") {
            title = b.getString("title");
        }
        aManager=this.getAssets();
        // A failure while loading sounds, such as an unreadable assets.mp3, is only printed; the
        // page still opens, but samples after the failing one are absent from soundID.
        try {
            initSP();
        }catch (Exception a){//assets.mp3
            a.printStackTrace();
        }


        // A missing "toobar" extra leaves bt null, so equals throws and the exception is
        // swallowed; any value other than "true" or "false" keeps the layout's own visibility.
        try {
            String bt = b.getString("toobar");
            if (bt.equals("true")) {
                toobar.setVisibility(View.VISIBLE);
            } else if (bt.equals("false")) {
                toobar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            // The two-argument getString returns the bundled 404 page when the "url" extra is
            // absent.
            this.go_url = b.getString("url", "file:///android_asset/templates/error/404.html?notarget=1");
        } catch (Exception e) {
            this.go_url="file:///android_asset/templates/error/404.html?notarget=1";
        }
        Log.e("go_url",this.go_url);
        this.initViews();
        // JavaScript must be on before loading, because location results reach the page only as
        // calls to getCurrent_back.
        this.WebView.getSettings().setJavaScriptEnabled(true);
        this.WebView.loadUrl(this.go_url);

        this.initEvents();
    }
    /**
     * On API 21 and later the pool is built with music-stream attributes, and older versions use
     * the legacy constructor on the system stream; both allow two sounds at once. Each load
     * returns a sample id stored under its key: 1 three, 2 two, 3 one, 4 go, 5 the assets.mp3
     * file.
     */
    private void initSP() throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入音频数量
            builder.setMaxStreams(2);
            //AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            //加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        } else {
            mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        }
        soundID.put(1, mSoundPool.load(this, R.raw.three, 1));
        soundID.put(2, mSoundPool.load(this, R.raw.two, 1));
        soundID.put(3, mSoundPool.load(this, R.raw.one, 1));
        soundID.put(4, mSoundPool.load(this, R.raw.go, 1));
        soundID.put(5, mSoundPool.load(this.getAssets().openFd("assets.mp3"), 1));
    }

    /**
     * The argument must be a decimal key: "2" plays R.raw.two at full volume on both channels,
     * priority 0, no loop, normal rate. Non-numeric text throws NumberFormatException, and a
     * number with no entry returns null, which throws when unboxed to int.
     */
    public void mpt_pay(String s){
        int num=Integer.parseInt(s);
        mSoundPool.play(this.soundID.get(num), 1, 1, 0, 0, 1);
    }

    public  void  goback(){
        // 未开始定位时定位客户端为空
        if (mLocationClient != null) {
            this.stoplbs();
            mLocationClient.onDestroy();
        }
        // Swaps the page for an empty document before finishing, after any location client has
        // been stopped.
        WebView.loadData("<a></a>", "text/html", "utf-8");
        finish();
    }


    //初始化UI实例
    private void initViews() {
        this.progressBar = findViewById(R.id.progressBar);
        this.WebView = findViewById(R.id.WebView);
    }

    //实现点击事件
    private void initEvents() {
    }

    /**
     * 以下是监听点击时间
     */
    class MyButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 自定义的切换动画
            webview_box_lbs2.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            switch (v.getId()) {
                case R.id.topbar_back:
                    goback();
                    break;
            }
        }

    }


    //单例模式
    public static webview_box_lbs2 getObj() {
        return Webview_box_lbs2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSoundPool != null) mSoundPool.release();
        if (Webview_box_lbs2 == this) Webview_box_lbs2 = null;
    }


    //触发回退
    @Override
    public void onBackPressed() {
        // super finishes the activity; goback then stops location and blanks the page.
        super.onBackPressed();
        goback();
    }
    /**
     * GPS定位
     */
    public void init_libs(){
        // Destroying the previous client first keeps a single client delivering callbacks. Each
        // call builds a fresh listener, client and option, so callers must run this before
        // changing mLocationOption.
        if (mLocationClient != null) mLocationClient.onDestroy();

        mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                JSONObject j=new JSONObject();
                try {
                    // Every value is stored as a string, for example
                    // {"lat":"31.23","lng":"121.47","city":"…","LocationType":"1"}.
                    j.put("lat",String.valueOf(amapLocation.getLatitude()));
                    j.put("lng",String.valueOf(amapLocation.getLongitude()));
                    j.put("city",String.valueOf(amapLocation.getCity()));
                    j.put("LocationType",String.valueOf(amapLocation.getLocationType()));
                    j.put("city",String.valueOf(amapLocation.getCity()));
                    // In one-shot mode the reply gets "onec":"1", and the client is stopped and
                    // destroyed so that no further fixes arrive.
                    if(setOnceLocation){
                        j.put("onec","1");
                        setOnceLocation=false;
                        stoplbs();
                    }
                    Log.e("LocationInfo",j.toString());
                    // The callback only builds the JSON; the WebView call is handed to the handler
                    // as message 1 with the object attached.
                    Message message = handler.obtainMessage(1,j);
                    handler.sendMessage(message);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Address data is requested so that getCity returns a city name.
        mLocationOption.setNeedAddress(true);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationOption.setHttpTimeOut(8000);
    };

    /**
     * 返回单次定位
     */
    public String getCurrent(){
        // Returns "" at once; the real fix arrives later through getCurrent_back, marked
        // "onec":"1". init_libs runs first because stoplbs sets mLocationOption to null and
        // init_libs creates a new one.
        this.init_libs();
        this.setOnceLocation=true;
        mLocationOption.setOnceLocation(true);
        this.startlbs();
        return "";
    }
    /**
     * 开启 定位服务
     */
    public void startlbs(){
        // Needs init_libs to have run since the last stoplbs, because stoplbs destroys the client.
        mLocationClient.startLocation();
    }
    /**
     * After this the client is destroyed and the option is null, but mLocationClient still holds
     * the reference, so any restart must go through init_libs again.
     */
    public void stoplbs(){
//         停止定位后，本地定位服务并不会被销毁
        mLocationClient.stopLocation();

// 销毁定位客户端，同时销毁本地定位服务。
        mLocationClient.onDestroy();
        mLocationOption=null;
        setOnceLocation=false;
    }

    /**
     * 开启轨迹定位
     */
    public void startrun(){
        // Continuous tracking: one fix about every 2000 ms with a 20000 ms HTTP timeout, replacing
        // the 8000 ms set in init_libs. Fixes carry no "onec" key, and tracking runs until stoplbs
        // or goback.
        this.init_libs();
        mLocationOption.setOnceLocation(false);
        mLocationOption.setHttpTimeOut(20000);
        mLocationOption.setInterval(2000);
        this.startlbs();
    }


    /**
     * Created in a field initializer, so it is bound to the looper of the thread constructing the
     * activity, its main thread, where WebView calls are made.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                        // The JSON text is placed inside single quotes, for example
                        // javascript:getCurrent_back('{"lat":"31.23",...}'), so the page receives
                        // it as a string to parse.
                        WebView.loadUrl("javascript:getCurrent_back('" + msg.obj.toString() + "')");
                    Log.e("++3","--");
                    break;
            }
        }
    };


}
