/*
 * Shows a local HTML page in a WebView and lets that page read history and record manual
 * measurements through a JavaScript bridge named jstojava. onCreate builds drwebview_bp_a223,
 * whose init configures the WebView and registers the bridge, and then loads the asset page. Every
 * finished page load calls get_data, which fetches history on a worker thread and hands the reply
 * to uiHandler as message 1; the handler passes it into the page's get_data_back. A manual entry
 * from the page goes through manual_upload, message 9 and uploading, and is then echoed back to
 * the page through data_back.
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

public class bp_a223 extends AppCompatActivity implements View.OnClickListener{
    private drwebview_bp_a223 dms;
    private global G;
    /**
     * userid is read once in onCreate and then concatenated, without URL encoding, into the
     * history request and the upload envelope.
     */
    private String userid,bpdata;
    /**
     * Holds this activity as a Context; the inner class and the bridge use it to start activities
     * and to get the database helper.
     */
    public Context MainActivity;
    private TextView toolbar_title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.lorretra_setting);
            MainActivity = this;
            G = new global(this);
            // The status bar colour is only set on API 23 and later; older devices keep their
            // default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#317ce2"));
            }
            toolbar_title = findViewById(R.id.toolbar_title);
            // The toolbar is hidden, but toolbar_title is still looked up because onReceivedTitle
            // writes each page title into it.
            findViewById(R.id.toobar).setVisibility(View.GONE);
        //取消标题栏

        userid = G.get_userid();
        // The constructor runs init before it returns, so the WebView is configured and bridge
        // exists before go loads the first page. Handler messages that use dms are processed on
        // the main looper after onCreate returns, so by then dms is assigned.
        dms = new drwebview_bp_a223(findViewById(R.id.setting_webview));
        findViewById(R.id.topbar_back).setOnClickListener(this);
        String url = "file:///android_asset/quaridor/bp_a223.html" ;
        dms.go(url);
    }
    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
        }
    }
    /**
     * Wraps one WebView. The constructor configures it once through init, and go loads each URL.
     */
    public class drwebview_bp_a223 {
        private SQLiteDatabase db;
        public WebView box;
        public String url;
        public static final String TAG = "MyBroadcastReceiver";
        public drwebview_bp_a223 (WebView b) {box = b;init();}
        Object bridge;//页面调用的原生接口 jstojava，只给本应用自己的页面
        public void go(String url_){
            // set_bridge gets the target URL before every load, here and in
            // shouldOverrideUrlLoading, so the bridge is handled for each URL separately.
            global.set_bridge(box, bridge, "jstojava", url_);
            box.loadUrl(url_);
        }
        @SuppressLint({"JavascriptInterface","SetJavaScriptEnabled"})
        public void init(){
            SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(MainActivity);
            db = ordersDBHelper.getWritableDatabase();
            box.getSettings().setJavaScriptEnabled(true);
            box.getSettings().setPluginState(WebSettings.PluginState.ON);
            box.getSettings().setDomStorageEnabled(true);
            box.getSettings().setDatabaseEnabled(true);
            box.getSettings().setAppCacheEnabled(true);
            box.getSettings().setSupportMultipleWindows(true);
            box.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);// webview从滚动条开始
            box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 允许window.open
            box.getSettings().setDefaultTextEncodingName("utf-8");// 设置编码
            box.getSettings().setBuiltInZoomControls(true);// 提供内置的缩放机制
            box.getSettings().setUseWideViewPort(true);// 使支持javascript的viewPorts meta标签anbled
            box.getSettings().setTextSize(WebSettings.TextSize.NORMAL);// webview text尺寸
            box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// webview 内部放大视图大小
            // 允许webview 使用定位服务
            box.getSettings().setGeolocationEnabled(true);
            box.setHorizontalScrollBarEnabled(false);//水平滚动条
            box.setVerticalScrollBarEnabled(false);//垂直滚动条
            // Assigning bridge inside the call keeps the field pointing at the same object that is
            // registered. The page calls these methods on a WebView background thread, so gourl
            // posts to uiHandler before it touches the WebView.
            box.addJavascriptInterface(bridge=new Object() {
                @JavascriptInterface
                public void gourl(final String url_) {uiHandler.post(new Runnable() {public void run() {go(url_);}});}
                @JavascriptInterface
                public void goback(){
                    bp_a223.this.goback_();
                }
                @JavascriptInterface
                public void go_shop(){
                    // Opens webview_box with getParam.shopUrl passed as the "url" extra.
                    Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", getParam.shopUrl);
                    startIntent.putExtras(bundle);
                    MainActivity.startActivity(startIntent);
                }
                @JavascriptInterface
                public void shuoming(){
                    Intent startIntent = new Intent(MainActivity.getApplicationContext(), bp_a223_shuoming.class);
                    MainActivity.startActivity(startIntent);
                }
                @JavascriptInterface
                public void bind(){
                    Intent startIntent = new Intent(MainActivity.getApplicationContext(), bp_a223_bind.class);
                    MainActivity.startActivity(startIntent);
                }
                // data must be JSON text. getString on a missing key throws JSONException, which
                // leaves the method before any message is sent. Each record gets addTime in the
                // device's default time zone, a timestamp in whole seconds (5500 ms gives "5") and
                // device_name manual.
                @JavascriptInterface
                public void manual_upload(String ac, String data) throws Exception{
                    JSONObject da = new JSONObject(data);
                    JSONObject j = new JSONObject();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    j.put("addTime",  df.format(System.currentTimeMillis()));
                    j.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
                    j.put("device_name", "manual");
                    // "bp" adds bpHp, bpLp, hrRate and ext, and "tp" adds tnum. Any other ac sends
                    // only the three common fields. Example: ac "tp" with {"tnum":"36.5"} yields
                    // addTime, timestamp, device_name manual and tnum 36.5.
                    switch (ac){
                        case "bp":
                            j.put("bpHp", String.valueOf(da.getString("bpHp")));
                            j.put("bpLp", String.valueOf(da.getString("bpLp")));
                            j.put("hrRate", da.getString("hrRate"));
                            j.put("ext", da.getString("ext"));
                            break;
                        case "tp":
                            j.put("tnum", da.getString("tnum"));
                            break;
                    }
                    Log.e("manual_upload", j.toString());
                    // Message 9 carries the record text to the UI thread, where uploading and
                    // data_back both run.
                    uiHandler.sendMessage(uiHandler.obtainMessage(9,  j.toString()));

                }



            }, "jstojava");
            box.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    toolbar_title.setText(title);
                }
            }  );
            box.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Downloads are not saved by the WebView; the URL is handed to whichever app
                    // handles ACTION_VIEW for it.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MainActivity.startActivity(intent);
                }
            });
            box.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // On a load error the page is replaced by the local 404 asset. That asset's
                    // own load also ends in onPageFinished, so get_data runs again.
                    view.stopLoading();
                    view.clearView();
                    box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url=");
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean b = false;

                    // A URL containing medical/ opens in a new webview_box activity. Returning
                    // true keeps this WebView on its current page.
                    if (url.contains("medical/")) {
                        Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        startIntent.putExtras(bundle);
                        MainActivity.startActivity(startIntent);
                        b = (url.endsWith("&_blank"));
                        return  true;
                    } else {
                        b = false;
                    }

                    // Any other URL reaches set_bridge, and returning false lets this WebView load
                    // it itself.
                    global.set_bridge(view, bridge, "jstojava", url);
                    return b;
                }
                @Override
                public void onPageStarted(WebView view, String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every finished page load, so the history request is repeated on
                    // each navigation inside the WebView.
                    bp_a223.this.get_data();
                }
            });
        }
    }
    public void goback_(){
        finish();
    }
    /**
     * With no Looper argument the handler binds to the thread that constructs the activity, which
     * is the main thread, so handleMessage may touch the WebView. Code 1 is the history reply and
     * 9 is a manual record; other codes, such as 7 from uploading, only reach the log line.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("===========", String.valueOf(msg.what));
            switch (msg.what) {
                case 1:
                    // JSONObject.quote makes the reply a JavaScript string literal, so a reply of
                    // {"a":1} is passed as "{\"a\":1}" and the page parses it itself. An error
                    // thrown in get_data_back shows as an alert.
                    dms.go("javascript:try{ get_data_back(" + JSONObject.quote(msg.obj.toString()) + ");}catch(e){alert(e.message);}");
                    break;
                case 9:
                    // The upload starts first, and then the same record goes to data_back, so the
                    // page shows it without waiting for the server's answer.
                    uploading(msg.obj.toString());
                    dms.go("javascript:data_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    break;
            }

        }
    };
    public void get_data(){
        Thread thread = new Thread(new Runnable(){
            public void run(){
                HttpUtils httputils = new HttpUtils();
                String url;
                JSONObject j = new JSONObject();
                // userid and a fixed device name are appended to mainUrl as query parameters, and
                // sendGet gets an empty JSONObject. Whatever text comes back is posted as message
                // 1.
                url = getParam.mainUrl+"?m=member&c=data_api&a=get_medical_mmhg_history&userid="+userid+"&device_name=bp_a223";
                String post_recode = httputils.sendGet(url, j);
                Message message = uiHandler.obtainMessage(1, post_recode);
                uiHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Wraps the record in an envelope with fixed equipment, device_name manual and device_number
     * 1, the record passed through G.base64_encode, and userid. The envelope is built on the
     * calling thread, and the request runs on a new thread so no network work happens on the main
     * thread.
     */
    private boolean uploading(String data){
        try {
            JSONObject d = new JSONObject();
            d.put("equipment", "quaridor");
            d.put("device_name", "manual");
            d.put("device_number", "1");
            d.put("data", G.base64_encode(data));
            d.put("userid", userid);
            final String finalData = d.toString();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        HttpUtils httputils = new HttpUtils();
                        try {
                                // The reply is posted as message 7. A JSONException from sendGet
                                // becomes an error -1 JSON carrying the exception message, also
                                // sent as message 7.
                                String post_recode = httputils.sendGet(getParam.dataUploadUrl_measure, finalData);
                                Message message = uiHandler.obtainMessage(7, post_recode);
                                uiHandler.sendMessage(message);
                        } catch (JSONException e) {
                            Message message = uiHandler.obtainMessage(7,  "{\"error\":\"-1\",\"msg\":\""+e.getMessage().toString()+"\"}");
                            uiHandler.sendMessage(message);

                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }catch (Exception ex){
                Log.e("error------", ex.getMessage().toString());
               return  false;
        }
        // Returns false on both paths; the outcome of the send arrives only as message 7.
        return false;
    }

    }
