/*
 * Shows the bundled help page quaridor/shuoming.html in a full-screen WebView. onCreate prepares
 * the window and views, then builds the inner helper, which configures the WebView, registers the
 * jstojava bridge and the page callbacks, and finally loads the page through go. Through the
 * bridge the page can navigate or close the screen. Each page title is copied into toolbar_title,
 * and load errors bring up a local 404 page. The helper reads the outer MainActivity,
 * toolbar_title and goback_, so those must be ready before it is constructed.
 */
package com.quaridor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.TangJian.TelteTec.R;

import libs.SQLiteOpenHelper;
import libs.global;

public class bp_a223_shuoming extends AppCompatActivity implements View.OnClickListener{

    private drwebview_bp_a223 dms;
    private String userid, bpdata;
    private global G;
    /**
     * Holds this activity as a Context, which the helper uses to open the database and to start
     * the download viewer.
     */
    public Context MainActivity;

    private TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorretra_setting);

        // Must run before the helper is constructed, because its init passes MainActivity to
        // SQLiteOpenHelper.getHelper and would otherwise pass null.
        MainActivity = this;
        G = new global(this);

        // The status bar colour changes only on API 23 and above; older devices keep the theme's
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // 允许绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏颜色
            window.setStatusBarColor(Color.parseColor("#2cacfc"));
        }

        // Assigned before any page loads, because onReceivedTitle writes every page title into it.
        toolbar_title = findViewById(R.id.toolbar_title);
        findViewById(R.id.toobar).setVisibility(View.GONE);

        userid = G.get_userid();

        // 初始化浏览器
        dms = new drwebview_bp_a223(findViewById(R.id.setting_webview));
        findViewById(R.id.topbar_back).setOnClickListener(this);

        String url = "file:///android_asset/quaridor/shuoming.html";

        // go is called only after the constructor has run init, so the bridge object already
        // exists when global.set_bridge receives it.
        dms.go(url);
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is handled; clicks from any other view fall through the switch and
        // do nothing.
        switch (view.getId()) {
            case R.id.topbar_back:
                finish();
                break;
        }
    }

    /**
     * Target of the page's jstojava.goback call, which arrives on a WebView background thread
     * rather than the UI thread.
     */
    public void goback_() {
        finish();
    }

    /**
     * 浏览器初始化
     */
    public class drwebview_bp_a223 {
        public static final String TAG = "MyBroadcastReceiver";
        private SQLiteDatabase db;
        public String url;
        public WebView box;

        // 初始化浏览器
        public drwebview_bp_a223(WebView webView) {
            this.box = webView;
            this.init();
        }

        Object bridge;//页面调用的原生接口 jstojava，只给本应用自己的页面

        // 加载网页
        public void go(String url_) {
            // Every load first hands the bridge, its JavaScript name and the target URL to
            // global.set_bridge; shouldOverrideUrlLoading repeats the same call for links followed
            // inside the page.
            global.set_bridge(box, bridge, "jstojava", url_);
            this.box.loadUrl(url_);
        }

        // 实例化数据库并设置浏览器
        @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
        public void init() {
            // 数据库
            SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(bp_a223_shuoming.this.MainActivity);
            // Opens a writable database through the shared helper as part of setup and keeps the
            // handle in db.
            this.db = ordersDBHelper.getWritableDatabase();

            // 启用JavaScript、存储等浏览器设置
            this.box.getSettings().setJavaScriptEnabled(true);
            this.box.getSettings().setPluginState(WebSettings.PluginState.ON);
            this.box.getSettings().setDomStorageEnabled(true);
            this.box.getSettings().setDatabaseEnabled(true);
            this.box.getSettings().setAppCacheEnabled(true);
            this.box.getSettings().setSupportMultipleWindows(true);
            this.box.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // 允许JS自动打开窗口，设置默认编码
            this.box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.box.getSettings().setDefaultTextEncodingName("utf-8");

            //设置可以支持缩放
            this.box.getSettings().setBuiltInZoomControls(true);
            //扩大比例的缩放
            this.box.getSettings().setUseWideViewPort(true);
            //自适应屏幕
            this.box.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            this.box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            this.box.getSettings().setGeolocationEnabled(true);
            this.box.setHorizontalScrollBarEnabled(false);
            this.box.setVerticalScrollBarEnabled(false);

            // 注册支持JAVASCRIPT 对应HTML中的 window.jstojava.gourl()
            this.box.addJavascriptInterface(bridge=new Object() {
                // The object holding these methods is assigned to bridge in the same expression
                // that registers it, so go and shouldOverrideUrlLoading later pass this very
                // instance to set_bridge.
                @JavascriptInterface
                public void gourl(final String url_) {
                    // Loads whatever URL string the page passes, in this same WebView, on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Going through go rather than box.loadUrl means set_bridge runs for
                            // the new URL before it loads.
                            go(url_);
                        }
                    });
                }

                @JavascriptInterface
                public void goback() {
                    goback_();
                }

            }, "jstojava");

            this.box.setWebChromeClient(new WebChromeClient() {
                //获取网页标题
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // WebChromeClient callbacks run on the UI thread, so the toolbar text can be
                    // set directly.
                    toolbar_title.setText(title);
                }
            });

            // 下载时打开
            this.box.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // The download URL goes to whichever app handles ACTION_VIEW for it; if none
                    // does, startActivity throws ActivityNotFoundException.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MainActivity.startActivity(intent);
                }
            });

            this.box.setWebViewClient(new WebViewClient() {

                // After the failed load is stopped and cleared, the local 404 asset is loaded into
                // box, the same WebView passed in as view.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    view.stopLoading();  // 停止加载
                    view.clearView();    //清除当前webview加载内容
                    box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url=");
                }

                /**
                 监听网页URL
                 */

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the URL itself, once set_bridge has
                    // been called for that URL.
                    global.set_bridge(view, bridge, "jstojava", url);
                    return false;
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
    }

}
