/*
 * Opens a fixed HTTPS payment page in a WebView and ignores any intent extras. Navigations the
 * page starts are not followed inside the view. Instead each one is sent to the system as an
 * ACTION_VIEW intent. Only loadUrl calls, through go, the bridge's gourl or logout_assist, change
 * the page inside the view. The live instance is kept in a static field and returned by getObj, so
 * other code can call goback or logout_assist.
 */
package com.Teltetec;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.TangJian.TelteTec.R;

import java.util.HashMap;

import libs.getParam;
import libs.global;

/**
 * 微信支付
 */
public class webview_box_payWechat extends AppCompatActivity {
    public static final String TAG = "MyBroadcastReceiver";
    private Context context;
    /**
     * Set in onCreate and returned by getObj; onDestroy is not overridden, so nothing here clears
     * it.
     */
    private static webview_box_payWechat Webview_box_payWechat;
    private ProgressBar progressBar;
    private WebView WebView;
    private Button gourl;
    private String go_url;
    private drwebview_payWechat wb;
    private AssetManager aManager;
    private SoundPool mSoundPool = null;
    private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();
    private global G;
    private getParam P=new getParam();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
        this.context=this;
        G = new global(this.context);
        Webview_box_payWechat=this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //由窗口绘制系统栏背景
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(R.color.top_corlor));

        }

        this.initViews();
        wb = new drwebview_payWechat(WebView);
        // The address is fixed and does not depend on the intent.
        go_url ="https://wxpay.wxutil.com/mch/pay/h5.v2.php";
        wb.go(go_url);
        this.initEvents();
    }

    //初始化UI实例
    private void initViews() {
        this.progressBar = findViewById(R.id.progressBar);
        this.WebView = findViewById(R.id.WebView);
    }

    //实现点击事件
    private void initEvents() {
        findViewById(R.id.topbar_back).setOnClickListener(new MyButtonListener());
    }


    /**
     * 以下是监听点击时间
     */
    class MyButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 自定义的切换动画
            webview_box_payWechat.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            switch (v.getId()) {
                case R.id.topbar_back:
                    WebView.loadData("<a></a>", "text/html", "utf-8");
                    finish();
                    break;
            }
        }

    }

    /**
     * Only finishes; unlike the top-bar back button, it does not blank the page first.
     */
    public void goback(){
        finish();
    }

    public void logout_assist(){
        // Loads the login address inside this WebView through loadUrl, which the navigation
        // handler below does not intercept.
        this.wb.go(P.login_url);
    }

    public static webview_box_payWechat getObj() {
        return Webview_box_payWechat;
    }

    public class drwebview_payWechat {
        public static final String TAG = "MyBroadcastReceiver";

        public String url;
        public WebView box;

        public drwebview_payWechat(WebView b) {
            this.box = b;
            this.init();
        }

        /**
         * shouldOverrideUrlLoading is not called for loadUrl, so URLs loaded here stay in this
         * view.
         */
        public void go(String url) {
            this.box.loadUrl(url);
        }

        @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
        public void init() {

            this.box.getSettings().setJavaScriptEnabled(true);

            this.box.getSettings().setPluginState(WebSettings.PluginState.ON);
            this.box.getSettings().setDomStorageEnabled(true);
            this.box.getSettings().setDatabaseEnabled(true);
            this.box.getSettings().setAppCacheEnabled(true);
            this.box.getSettings().setSupportMultipleWindows(true);

            this.box.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            this.box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            this.box.getSettings().setDefaultTextEncodingName("utf-8");
            // 是否支持缩放
            this.box.getSettings().setBuiltInZoomControls(true);
            // 使用宽视口
            this.box.getSettings().setUseWideViewPort(true);
            this.box.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            this.box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            this.box.getSettings().setGeolocationEnabled(true);
            this.box.setHorizontalScrollBarEnabled(false); //滚动条水平
            this.box.setVerticalScrollBarEnabled(false); //滚动条垂直
            /**
             * 添加开放给JS桥接的本地对象
             */
            this.box.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void gourl(final String url) {
                    // 桥接方法在后台线程执行，WebView 须在主线程加载
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            go(url);
                        }
                    });
                }

            }, "jstojava");
            // 链接交给系统浏览器打开
            this.box.setWebViewClient(new WebViewClient() {
                // Every navigation the page starts becomes an ACTION_VIEW intent for another app,
                // and returning true keeps the current page; if no app can open the URL the
                // exception is swallowed and nothing happens.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,String url) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
        }
    }

}
