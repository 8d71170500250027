/*
 * Hosts one web page in a drwebview, configured from the launching intent's extras. onCreate
 * colors the status bar, shows or hides the toolbar from "toobar", loads five sound clips into a
 * SoundPool, then resolves "url" and hands the WebView, toolbar and progress bar to drwebview
 * before loading. mpt_pay plays a clip by key, and go_webview_box_member opens a member page for a
 * result. onActivityResult turns an UPLOAD_IMG result into a javascript call on the current page.
 * Back and the top-bar back button replace the page with placeholder HTML and close the activity.
 */
package com.Teltetec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TangJian.TelteTec.R;

import java.util.HashMap;

import libs.SysApplication;
import libs.drwebview;
import libs.getParam;
import libs.global;

/**
 *  单页面 活动
 */
public class webview_box extends AppCompatActivity {
    private View upView;
    private Button gourl;
    private Context context;
    private drwebview wb;
    private WebView WebView;
    private ProgressBar mPgBar;
    private TextView mTvProgress;
    private ProgressBar progressBar;
    private global G;
    /**
     * Set in onCreate and returned by getObj; not cleared anywhere in this class.
     */
    private static webview_box Webview_box;
    /**
     * Its mainUrl is the fallback when the "url" extra is empty.
     */
    private getParam P = new getParam();
    private AssetManager aManager;
    private String go_url;
    private ProgressBar topbar;
    /**
     * These upload fields are filled from the result of request UPLOAD_IMG.
     */
    Dialog showbox_dialog;
    /**
     * uploadac is stored from the result but not passed to the page.
     */
    String uploadac = null;
    String uploadid = null;
    String file_id = null;
    String filename = null;
    private SoundPool mSoundPool = null;
    /**
     * Maps keys 1 to 5 to the sample ids returned by SoundPool.load.
     */
    private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
        context = this;
        Webview_box = this;
        G=new global(context);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.top_corlor));
        }
        Bundle bundle = this.getIntent().getExtras();
        FrameLayout toobar = findViewById(R.id.toobar);
        String title = "";
        if(bundle.getString("title") != null && bundle.getString("title") != ""){
            title = bundle.getString("title");
        }
        SysApplication.getInstance().addActivity(this,title);
        String bundle_toobar = null;
        // "true" shows the toolbar and "false" hides it; any other value leaves the layout
        // default, and a missing key makes equals throw, which the empty catch also leaves at the
        // default.
        try{
            bundle_toobar = bundle.getString("toobar");
            if(bundle_toobar.equals("true")){
                // 设置 可以看到 toobar
                toobar.setVisibility(View.VISIBLE);
            }else if(bundle_toobar.equals("false")){
                // 设置 不可以看到 toobar
                toobar.setVisibility(View.GONE);
            }
        }catch (Exception e) { }

        //为语音提示做准备
        aManager = getAssets();
        try {
            // A failure while loading sounds is only logged; clips loaded before the failing step
            // stay in soundID.
            initSP();
            Log.e("bbbbbbbbbbb","bbbbbbbbbbbbb");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("aaaaaaaa","aaaaaaaaaaa");
        }

        // An empty url falls back to P.mainUrl, and an exception while reading it falls back to
        // the bundled 404 page.
        try {
            go_url = bundle.getString("url");
        }catch (Exception e) {
            go_url = "file:///android_asset/templates/error/404.html?notarget=1";
        }
        if ("".equals(go_url)) {
            go_url= P.mainUrl;
        }
        initViews();
        // Toolbar and progress bar are attached before go so the first load can use them.
        wb=new drwebview(WebView,this,this);
        wb.setToobar(toobar);
        wb.setProgressBar(progressBar);
        wb.go(go_url);
        initEvents();
    }

    //初始化音乐文件数据
    private void initSP() throws Exception {
        // Both branches allow two simultaneous streams: the builder on Lollipop and later uses the
        // music stream, the older constructor uses the system stream.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            SoundPool.Builder builder=new SoundPool.Builder();
            //传入允许最多播放多少个音频
            builder.setMaxStreams(2);
            AudioAttributes.Builder attrBuilder=new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool=builder.build();
        }
        else
        {
            mSoundPool=new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        }

        // Keys 1 to 4 hold the three, two, one and go clips, key 5 the asset file. load is
        // asynchronous, so playing a key before its sample has loaded may be silent.
        soundID.put(1, mSoundPool.load(this, R.raw.three, 1));
        soundID.put(2, mSoundPool.load(this, R.raw.two, 1));
        soundID.put(3, mSoundPool.load(this, R.raw.one, 1));
        soundID.put(4, mSoundPool.load(this, R.raw.go, 1));
        soundID.put(5,mSoundPool.load(getAssets().openFd("assets.mp3"),1));

    }


    /**
     * num must be a decimal key from 1 to 5: parseInt throws for non-numbers, and any other number
     * gets null from soundID, which throws when unboxed. Plays once at full volume on both
     * channels, priority 0, normal rate.
     */
    public void mpt_pay(String num)
    {
        int num_=Integer.parseInt(num);
        mSoundPool.play(soundID.get(num_), 1, 1, 0, 0, 1);
    }

    public static webview_box getObj(){
        return Webview_box;
    }

    /**
     * 请求定位权限
     */
    private void openGPSSettings() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            int checkLocationState=ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkLocationState!= PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
                ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
                Log.d("TTTT", "弹出提示");
            }
        }
    }


    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        WebView = findViewById(R.id.WebView);
    }

    private void initEvents() {
        findViewById(R.id.topbar_back).setOnClickListener(new MyButtonListener());
    }

    public void reload() {
        // Delegates to drwebview's argument-less go.
        wb.go();
    }

    /**
     * Opens webview_box_member with its toolbar hidden, under request code 99; onActivityResult
     * below only acts on UPLOAD_IMG, so that result only reaches the superclass.
     */
    public void go_webview_box_member(String url) {
        Intent startIntent = new Intent(getApplicationContext(), webview_box_member.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("toobar", "false");
        startIntent.putExtras(bundle);
        startActivityForResult(startIntent,99);
    }

    /**
     * Closes this page and, when a sports video activity instance is registered, tells it to go
     * back too.
     */
    public void goback() {
        finish();
        // 有运动视频页时一并关闭
        if (webview_box_sports_video.getObj() != null) {
            webview_box_sports_video.getObj().goback();
        }
    }


    @Override
    public void onBackPressed() {
        // super finishes the activity first; the placeholder HTML then replaces the page content.
        super.onBackPressed();
        WebView.loadData("<a></a>", "text/html", "utf-8");

    } //点击返回调用的方法

    class MyButtonListener implements View.OnClickListener {
        @Override
        //点击返回按钮时关闭当前页面
        public void onClick(View v) {
            // Runs for every click, before the switch, so it also applies to ids other than
            // topbar_back.
            overridePendingTransition(R.anim.slide_right_in ,R.anim.slide_left_out);
            switch (v.getId()) {
                case R.id.topbar_back:

                    WebView.loadData("<a></a>", "text/html", "utf-8");
                    finish();
                    break;
                default:

                    break;
            }
        }
    }

    // 转义后放入 javascript 单引号字符串
    private static String jsEscape(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled: a'b becomes a\'b, a\b becomes a\\b. A null input returns null, which string
        // concatenation renders as null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 结果返回
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("==","=========================");
        Log.e("requestCode",String.valueOf(resultCode));
        // Results are processed only when the code is not RESULT_OK.
        if(resultCode != RESULT_OK) {
            // Only UPLOAD_IMG is handled; every other request code goes straight to super.
            switch (requestCode) {
                case getParam.UPLOAD_IMG:
                    Log.e("==11","=========================");
                    try {
                        // A null data or missing extras throws and is swallowed, leaving the
                        // previous upload values in place.
                        Bundle extras = data.getExtras();
                        filename = extras.getString("filename");
                        file_id = extras.getString("file_id");
                        uploadid = extras.getString("uploadid");
                        uploadac = extras.getString("uploadac");
                        Log.e("re", "javascript:upload_back2('"+jsEscape(filename)+"','"+jsEscape(uploadid)+"','"+jsEscape(file_id)+"');");
                        // A javascript: URL runs upload_back2 in the current page with filename,
                        // uploadid and file_id, each escaped for a single-quoted string.
                        wb.go("javascript:upload_back2('"+jsEscape(filename)+"','"+jsEscape(uploadid)+"','"+jsEscape(file_id)+"');");
                    } catch (Exception e) {

                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
