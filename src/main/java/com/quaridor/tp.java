/*
 * Hosts the local page quaridor/tp.html in a WebView and moves readings between that page and the
 * server. Each time a page finishes loading, get_data fetches a list on a background thread. It
 * hands the reply to uiHandler, which passes it into the page as an escaped string through
 * javascript:get_data_back. When the page calls jstojava.manual_upload, a timestamped record is
 * built, sent by uploading on another thread, and echoed back to the page at once through
 * javascript:data_back. Worker threads reach the WebView only through uiHandler, and the bridge
 * can also open the shop and the help screen.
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
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import com.Teltetec.webview_box;

import java.text.SimpleDateFormat;

import libs.HttpUtils;
import libs.SQLiteOpenHelper;
import libs.getParam;
import libs.global;

import org.json.JSONException;
import org.json.JSONObject;

public class tp extends AppCompatActivity implements View.OnClickListener{

    private drwebview_bp_a223 dms;
    private String userid, bpdata;
    private global G;
    /**
     * Set in onCreate before the helper is built; init, the bridge's activity launches and the
     * download listener all go through it.
     */
    public Context MainActivity;

    private TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorretra_setting);

        // Must precede the helper's construction, whose init reads MainActivity for
        // SQLiteOpenHelper.getHelper.
        MainActivity = this;
        G = new global(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // 允许绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏颜色
            window.setStatusBarColor(Color.parseColor("#317ce2"));
        }

        toolbar_title = findViewById(R.id.toolbar_title);
        findViewById(R.id.toobar).setVisibility(View.GONE);

        // Read once here and reused by get_data and uploading for every request.
        userid = G.get_userid();

        // 初始化浏览器
        dms = new drwebview_bp_a223(findViewById(R.id.setting_webview));
        findViewById(R.id.topbar_back).setOnClickListener(this);

        String url = "file:///android_asset/quaridor/tp.html";

        // Loading the first page starts the cycle, because its onPageFinished calls get_data.
        dms.go(url);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.topbar_back:
                finish();
                break;
        }
    }

    /**
     * Called by the bridge's goback, which runs on a WebView background thread.
     */
    public void goback_() {
        finish();
    }

    /**
     * Runs the request off the UI thread and posts the raw reply as message 1, which uiHandler
     * forwards to the page.
     */
    public void get_data(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils httputils = new HttpUtils();
                // The query is built by concatenation: for userid 42 the text
                // &userid=42&device_name=tp&read=2&equipment=quaridor&device_number=2 follows the
                // fixed m, c and a parameters after getParam.mainUrl.
                String post_recode = httputils.sendGet(getParam.mainUrl+"?m=member&c=data_api&a=get_list&userid="+userid+"&device_name=tp&read=2&equipment=quaridor&device_number=2", new JSONObject());
                Message message = tp.this.uiHandler.obtainMessage(1, post_recode);
                tp.this.uiHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Wraps one record in an envelope JSON and sends it from a new thread; the caller does not
     * wait, and the method returns false in every case.
     */
    private boolean uploading(String data) {

        try {
            JSONObject d = new JSONObject();
            d.put("equipment", "quaridor");
            d.put("device_name", "manual");
            d.put("device_number", "2");
            // The whole record string, for example {"tnum":"36.5",...}, is base64-encoded into the
            // data field instead of being nested as JSON.
            d.put("data", global.base64_encode(data));
            d.put("userid", userid);
            // Copied into a final local so the worker's Runnable can capture it.
            final String finalData = d.toString();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    HttpUtils httputils = new HttpUtils();
                    // 连接参数
                    String urlPath = getParam.dataUploadUrl_measure;
                    String post_recode = null;
                    try {
                        // The server reply, or an error JSON built from a JSONException, is posted
                        // as message 7.
                        post_recode = httputils.sendGet(urlPath, finalData);
                        Message message = tp.this.uiHandler.obtainMessage(7, post_recode);
                        tp.this.uiHandler.sendMessage(message);
                    } catch (JSONException e) {
                        Message message = tp.this.uiHandler.obtainMessage(7, "{\"error\":\"-1\",\"msg\":\""+e.getMessage().toString()+"\"}");
                        tp.this.uiHandler.sendMessage(message);
                        e.printStackTrace();
                    }

                }
            });
            thread.start();
        } catch (Exception ex) {
            // An exception while the envelope is being built is only logged, and no request is
            // sent in that case.
            Log.e("error------", ex.getMessage().toString());
        }

        return false;
    }

    /**
     * Created with the no-argument constructor during activity construction on the main thread, so
     * it is bound to the main looper and handleMessage runs where WebView calls are allowed.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Log.e("===========", String.valueOf(message.what));
            switch (message.what) {
                case 1:
                    Log.e("data", message.obj.toString());
                    // 作为转义后的JS字符串传入，避免引号破坏脚本
                    dms.go("javascript:get_data_back("+JSONObject.quote(message.obj.toString())+")");
                    break;

                // Message 9 comes from manual_upload and carries the record that was just passed
                // to uploading.
                case 9:
                    Log.e("data-return", message.obj.toString());
                    dms.go("javascript:data_back("+JSONObject.quote(message.obj.toString())+");");
                    break;
            }
        }
    };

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
            global.set_bridge(box, bridge, "jstojava", url_);
            this.box.loadUrl(url_);
        }

        // 实例化数据库并设置浏览器
        @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
        public void init() {
            // 数据库
            SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(tp.this.MainActivity);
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
                // The object holding these methods becomes bridge in the same expression that
                // registers it, so go and shouldOverrideUrlLoading pass this instance to
                // set_bridge.
                @JavascriptInterface
                public void gourl(final String url_) {
                    // 桥接方法在后台线程运行，回到UI线程加载
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // go calls set_bridge for the target URL before loading it.
                            go(url_);
                        }
                    });
                }

                @JavascriptInterface
                public void goback() {
                    goback_();
                }

                @JavascriptInterface
                public void go_shop(){
                    // Opens getParam.shopUrl in a separate webview_box activity, passed under the
                    // key url.
                    Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", getParam.shopUrl);
                    startIntent.putExtras(bundle);
                    MainActivity.startActivity(startIntent);
                }

                @JavascriptInterface
                public void shuoming(){
                    // Opens the help screen bp_tp_shuoming, which loads its own local page.
                    Intent startIntent = new Intent(MainActivity.getApplicationContext(), bp_tp_shuoming.class);
                    MainActivity.startActivity(startIntent);
                }

                // ac chooses which fields of _data are copied: bp copies bpHp and bpLp, tp copies
                // tnum, and any other value sends only the time and device_name fields. For ac tp
                // with _data {"tnum":"36.5"}, the record holds tnum 36.5 plus addTime, timestamp
                // and device_name manual. Invalid JSON or a missing key throws before uploading is
                // reached, so there is then neither an upload nor an echo.
                @JavascriptInterface
                public void manual_upload(String ac, String _data) throws Exception{
                    JSONObject da = new JSONObject(_data);
                    JSONObject j = new JSONObject();
                    // A new formatter is made for each call, because bridge calls arrive on a
                    // background thread; addTime uses the device's default time zone.
                    SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    j.put("addTime", df.format(System.currentTimeMillis()));
                    // Seconds come from integer division, so 12345 ms becomes 12; this value comes
                    // from a second clock read and may differ slightly from addTime.
                    j.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
                    j.put("device_name", "manual");

                    switch (ac){
                        case "bp":
                            j.put("bpHp", String.valueOf(da.getString("bpHp")));
                            j.put("bpLp", String.valueOf(da.getString("bpLp")));
                            break;

                        case "tp":
                            j.put("tnum", da.getString("tnum"));
                            break;
                    }

                    uploading(j.toString());

                    // The echo is posted right after uploading starts its thread, so the page sees
                    // the record before the server replies, whatever that reply is.
                    Message message = uiHandler.obtainMessage(9, j.toString());
                    uiHandler.sendMessage(message);
                }

            }, "jstojava");

            this.box.setWebChromeClient(new WebChromeClient() {
                //获取网页标题
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    toolbar_title.setText(title);
                }
            });

            // 下载时打开
            this.box.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MainActivity.startActivity(intent);
                }
            });

            this.box.setWebViewClient(new WebViewClient() {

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
                    // URLs containing medical/ open in a new webview_box activity, and returning
                    // true keeps this WebView on its current page; all other URLs go through
                    // set_bridge and load here.
                    if(url.contains("medical/")){
                        Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        startIntent.putExtras(bundle);
                        MainActivity.startActivity(startIntent);
                        url.endsWith("&_blank");
                        return true;
                    }else{
                        global.set_bridge(view, bridge, "jstojava", url);
                        return false;
                    }

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Fires after every completed load in box, including the local 404 page, so
                    // each page shown triggers a new server fetch.
                    get_data();
                }
            });

        }
    }

}
