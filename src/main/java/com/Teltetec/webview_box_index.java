/*
 * Hosts a WebView, through drwebview, that loads the bundled index page, or the login page when no
 * user id is stored. On creation it asks for runtime permissions one at a time, and each answer
 * resumes the chain. Other code reaches the live screen through getObj and calls goback,
 * logout_assist, setdiqu or getLocation_. Region text and AMapLocation results arrive as messages
 * on ihandler, which runs javascript: URLs in the page and sends each location fix to a server
 * from a background thread.
 */
package com.Teltetec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.TangJian.TelteTec.R;

import java.util.HashMap;

import libs.AMapLocation;
import libs.HttpUtils;
import libs.drwebview;
import libs.getParam;
import libs.global;

import org.json.JSONException;
import org.json.JSONObject;

public class webview_box_index extends AppCompatActivity {
    public static final String TAG = "MyBroadcastReceiver";

    /**
     * Set in onCreate and returned by getObj, so it points at the most recently created instance;
     * nothing in this class clears it.
     */
    private static webview_box_index Webview_box_index = null;

    private SoundPool mSoundPool = null;
    private HashMap<Integer, Integer> soundID = new HashMap();
    private AssetManager aManager;
    private global G;

    private Context context;
    private WebView WebView;
    private ProgressBar progressBar;
    private Button gourl;
    private drwebview wb;

    private String go_url;
    private getParam P = new getParam();

    /**
     * Step of the permission chain: 0 location, 1 storage, 2 Bluetooth admin, 3 phone calls, 4
     * camera. Each request uses step + 1 as its request code, which onRequestPermissionsResult
     * turns into the next step.
     */
    private int check_permi_id = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
        context = this;
        G = new global(context);
        Webview_box_index = this;

        // ihandler is a field initializer, so it already exists here; its
        // GET_LOCATION_SUCCESS/GET_LOCATION_FAIL cases are what stop amp again.
        amp = new AMapLocation(context,ihandler);

        //全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            Window window = getWindow();
            // Below API 23 this is skipped and the status bar stays visible.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        FrameLayout toobar =  findViewById(R.id.toobar);
        // "true" shows the toolbar and "false" hides it; without the extra the layout default stays
        try{
            // A missing extras bundle or key throws here, and any value other than true or false
            // is ignored; both leave the toolbar as the layout defines it.
            String bundle_toobar = getIntent().getExtras().getString("toobar");
            if(bundle_toobar.equals("true")){
                toobar.setVisibility(View.VISIBLE);
            }else if(bundle_toobar.equals("false")){
                toobar.setVisibility(View.GONE);
            }
        }catch (Exception e) { }
        // Permission requests are asynchronous, so the page below loads without waiting for the
        // answers.
        check_permi();

        go_url = "file:///android_asset/index3/index.html?version=" + G.getAppVersionCode(this) ;

        initViews();

        wb = new drwebview(WebView,this,this);
        wb.setToobar(toobar);
        wb.setProgressBar(progressBar);
        String userid = wb.get_userid();

        // With no user id the whole URL, version included, becomes the login page; otherwise
        // version 12 and user id 7 give ...index.html?version=12&userid=7.
        if(TextUtils.isEmpty(userid)){
            go_url = getParam.login_url;
        }else {
            go_url += "&userid=" + wb.get_userid();
        }
        wb.go(go_url);

        initEvents();
    }

    /**
     * 判断权限
     */
    private void check_permi(){
        Log.e("=============",String.valueOf(check_permi_id));

        // Each block runs only while the counter equals its step. A granted permission bumps the
        // counter so the next block runs in this same call; a missing one is requested and the
        // call ends, since no later block matches. The camera step never bumps, so it ends the
        // chain.
        if(check_permi_id ==0) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                check_permi_id++;
            }
        }

        if(check_permi_id ==1){
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                check_permi_id++;
            }
        }

        if(check_permi_id ==2){
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_ADMIN}, 3);
            } else {
                check_permi_id++;
            }
        }

        if(check_permi_id ==3){
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 4);
            } else {
                check_permi_id++;
            }
        }

        if(check_permi_id ==4){
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 5);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("=============22",String.valueOf(requestCode));
        // The answer is not checked: request code n sets the step to n, the one after the
        // permission just asked about. A denied location request (code 1) still moves on to
        // storage; the camera answer (code 5) matches no block and ends the chain.
        if (requestCode > 0) {
            check_permi_id = requestCode;
            check_permi();
        }
    }

    //开始定位
    private AMapLocation amp;
    /**
     * 0 while idle, 1 once getLocation_ has started amp.
     */
    public int LOCATION_START=0;
    /**
     * Latest fix with userid added; the reporting thread reads this field when it runs.
     */
    public JSONObject LOCATION;
    /**
     * The guard keeps amp.start from running twice. A fix handled in case GET_LOCATION_SUCCESS or a
     * failure in case GET_LOCATION_FAIL clears it again.
     */
    public void getLocation_(){
        if(LOCATION_START==0) {
            amp.start();
            LOCATION_START = 1;
        }
    }

    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        WebView = findViewById(R.id.WebView);
    }

    private void initEvents() {
        findViewById(R.id.topbar_back).setOnClickListener(new MyButtonListener());
    }

    class MyButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            webview_box_index.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            switch (view.getId()) {
                case R.id.topbar_back:
                    // Loads an empty document before finishing so the previous page is unloaded.
                    WebView.loadData("<a></a>", "text/html", "utf-8");
                    finish();
                    break;
                default:break;
            }
        }
    }


    public void goback(){
        finish();
    }
    public void logout_assist(){
        wb.go(getParam.login_url);
    }

    //设置地区
    public void setdiqu(String info){
        // Posting through ihandler makes case 21 call the page on the handler's thread instead of
        // the caller's.
        Message message = ihandler.obtainMessage(21,info);
        ihandler.sendMessage(message);
    }
    /**
     * A Handler made without a Looper binds to the constructing thread's Looper; this field is
     * initialized while the activity is constructed on the main thread, so every case here touches
     * the WebView on the UI thread.
     */
    public Handler ihandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Log.e("=============================", String.valueOf(msg.what));
            switch (msg.what) {
                case 21:
                    wb.go("javascript:setdiqu("+jsString(msg.obj.toString())+")");
                    break;
                case getParam.GET_LOCATION_SUCCESS:
                    // Location is one-shot: the client stops on the first result, success or
                    // failure.
                    amp.stopLocation();

                    try {
                        // If msg.obj is not a JSON object string this throws, skipping both
                        // set_city and the report.
                        LOCATION = new JSONObject(msg.obj.toString());
                        LOCATION.put("userid",G.get_userid());

                        // getString throws if "city" is missing. The catch then skips the report
                        // and clears LOCATION_START, so the next call starts location again.
                        String city = LOCATION.getString("city");
                        // An empty city only skips set_city; the fix is still reported below.
                        if(!city.isEmpty()){
                            wb.go("javascript:set_city("+jsString(LOCATION.getString("city"))+")");
                        }

                        LOCATION_START = 0;

                    } catch (Exception e) {
                        LOCATION_START = 0;
                        break;
                    }

                    // 上报定位信息
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on its own thread because Android does not allow network access
                            // on the main thread.
                            HttpUtils httputils = new HttpUtils();
                            try {
                                httputils.sendGet(P.location,LOCATION.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    break;
                case getParam.GET_LOCATION_FAIL:
                    amp.stopLocation();
                    LOCATION_START = 0;
                    break;
            }
        }
    };




    /**
     * 转为 javascript: 地址中可用的字符串字面量
     */
    private static String jsString(String s) {
        return JSONObject.quote(s)
                .replace("%", "\\u0025")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * Null until the first onCreate.
     */
    public static webview_box_index getObj() {
        return Webview_box_index;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
