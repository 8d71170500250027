/*
 * Shows a local binding page in a WebView and lets it list, add and remove device bindings through
 * the jstojava bridge. Every finished page load calls get_bind_list. A binding starts either from
 * the page's bind_ or from the scanner started by saoma_, whose result comes back in
 * onActivityResult; removal goes through unbind_. Each request runs on its own thread and reports
 * to uiHandler as code 3, 2 or 4, and the handler passes the JSON text into the page's
 * get_data_back, addbind_back or unbind_back. userid, dms and dialog are shared by these paths.
 */
package com.quaridor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import com.Teltetec.saoma;

import libs.HttpUtils;
import libs.SQLiteOpenHelper;
import libs.getParam;
import libs.global;

import org.json.JSONObject;

public class bp_a223_bind extends AppCompatActivity implements View.OnClickListener{
    private drwebview_bp_a223 dms;
    private global G;
    private String userid,bpdata;
    public Context MainActivity;
    private TextView toolbar_title;
    /**
     * Holds at most one progress dialog, the one made by showProgress. dismissProgress closes it
     * when a bind reply (message 2) arrives.
     */
    public ProgressDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.lorretra_setting);
            MainActivity = this;
            G = new global(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#317ce2"));
            }
            toolbar_title = findViewById(R.id.toolbar_title);
            findViewById(R.id.toobar).setVisibility(View.GONE);
            //取消标题栏
        userid = G.get_userid();
        // init runs inside the constructor, so the bridge exists before the first load. dms is
        // assigned before any handler message can be processed, because those run on the main
        // looper after onCreate returns.
        dms = new drwebview_bp_a223(findViewById(R.id.setting_webview));
        findViewById(R.id.topbar_back).setOnClickListener(this);
        String url = "file:///android_asset/quaridor/bp_a223_bind.html" ;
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
    public class drwebview_bp_a223 {
        private SQLiteDatabase db;
        public WebView box;
        public String url;
        public static final String TAG = "MyBroadcastReceiver";
        public drwebview_bp_a223 (WebView b) {box = b;init();}
        Object bridge;//页面调用的原生接口 jstojava，只给本应用自己的页面
        public void go(String url_){
            // The bridge is handed to set_bridge together with each URL before that URL loads, as
            // in shouldOverrideUrlLoading.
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
            // The page calls these methods on a WebView background thread. gourl posts to
            // uiHandler before it touches the WebView; bind_ and unbind only start worker threads,
            // and saoma only starts an activity.
            box.addJavascriptInterface(bridge=new Object() {
                @JavascriptInterface
                public void gourl(final String url_) {uiHandler.post(new Runnable() {public void run() {go(url_);}});}
                @JavascriptInterface
                public void goback(){
                    bp_a223_bind.this.goback_();
                }
                @JavascriptInterface
                public void saoma(){
                    bp_a223_bind.this.saoma_();
                }
                // bind_ hands the page's text to bind, which reads i and sure from it as URL
                // parameters, the same path a scanned code takes.
                @JavascriptInterface
                public void bind_(String s){bp_a223_bind.this.bind(s);}
                // The page passes the binding id, and it is used as is in the unbind request.
                @JavascriptInterface
                public void unbind(String s){bp_a223_bind.this.unbind_(s);}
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
                    // A failed load is replaced by the local 404 asset, whose own load then
                    // triggers get_bind_list again.
                    box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url=");
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Nothing is intercepted: every navigation reaches set_bridge, and returning
                    // false lets this WebView load it.
                    global.set_bridge(view, bridge, "jstojava", url);
                    return false;
                }
                @Override
                public void onPageStarted(WebView view, String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Refreshes the binding list after every finished page load.
                    bp_a223_bind.this.get_bind_list();
                }
            });
        }
    }
    public void goback_(){
        finish();
    }
    /**
     * Starts the scanner for a result with request code SAOMA_RETURN so that onActivityResult can
     * route its answer to bind.
     */
    public void saoma_(){
        Intent startIntent = new Intent(MainActivity.getApplicationContext(), saoma.class);
        startActivityForResult(startIntent, getParam.SAOMA_RETURN);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_down_out);
    }
    /**
     * The handler is bound to the main thread, which constructs the activity. Code 2 is a bind
     * reply, 3 the binding list and 4 an unbind reply.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("===========", String.valueOf(msg.what));
            switch (msg.what) {
                case 2:
                    Log.e("data", msg.obj.toString());
                    // Any progress dialog is closed before the bind result, which carries the
                    // added i, goes to addbind_back.
                    dismissProgress();
                    dms.go("javascript:addbind_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    break;
                case 3:
                    Log.e("data", msg.obj.toString());
                    dms.go("javascript:get_data_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    break;
                case 4:
                    Log.e("data", msg.obj.toString());
                    // unbind_back may run twice: first with the JSON holding return_data and i,
                    // and then, only when return_data is exactly "ok", with i alone. A parse
                    // failure skips the second call without notice.
                    dms.go("javascript:unbind_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    try {
                        JSONObject j = new JSONObject(msg.obj.toString());
                        if (j.getString("return_data").equals("ok")) {
                            dms.go("javascript:unbind_back(" + JSONObject.quote(j.getString("i")) + ");");
                        }
                    }catch (Exception ex){

                    }


                    break;
            }

        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only SAOMA_RETURN is handled, and resultCode is not checked. A cancelled scan with no
        // data or extras throws inside the try and ends in the catch instead of calling bind.
        switch (requestCode){
            case getParam.SAOMA_RETURN:
                try {
                    String result = data.getExtras().getString("result");
                    bind(result);
                    Log.e("result2",result);
                }catch (Exception ex) {
                    Log.e("getExtras",ex.getMessage());
                }
                break;
            default:
                break;
        }
    }
    /**
     * The parameter is the scanned or page-supplied text that i and sure are read from. Inside run
     * a local url shadows it and holds the request URL, which carries both values unencoded.
     */
    public void bind(String url){
        String i = G.getUrlParam("i", url);
        String sure = G.getUrlParam("sure", url);
        Thread thread = new Thread(new Runnable(){
            public void run(){
                HttpUtils httputils = new HttpUtils();
                String url;
                JSONObject j = new JSONObject();
                url = getParam.mainUrl+"dev/quaridor.php?ac=bind&equipment=quaridor&device_name=bp_a223&sure="+sure+"&i="+i+"&userid="+userid;
                String post_recode = httputils.sendGet(url, j);

                try {
                    // The reply must be a JSON object, and i is added so the page knows which
                    // device it concerns. A reply that is not JSON becomes
                    // {"error":"-1","msg":...}, where String.valueOf turns a null message into
                    // "null" before quoting.
                    JSONObject j1 = new JSONObject(post_recode);
                    j1.put("i",i);
                    Message message = uiHandler.obtainMessage(2, j1.toString());
                    uiHandler.sendMessage(message);
                }catch(Exception ex){
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, "{\"error\":\"-1\",\"msg\":" + JSONObject.quote(String.valueOf(ex.getMessage())) + "}"));
                }
            }
        });
        thread.start();
    }
    public void unbind_(String i_){
        // Copied into a final local so that the Runnable can capture it.
        final String i = i_;
        Thread thread = new Thread(new Runnable(){
            public void run(){
                HttpUtils httputils = new HttpUtils();
                String url;
                JSONObject j = new JSONObject();
                url = getParam.mainUrl+"dev/quaridor.php?ac=unbind&equipment=quaridor&device_name=bp_a223&i="+i+"&userid="+userid;
                String post_recode = httputils.sendGet(url, j);

                try {
                    // The raw reply is stored as a string under return_data rather than parsed, so
                    // the handler compares the whole reply text with "ok". If this object can't be
                    // built, nothing is sent.
                    JSONObject j1 =  new JSONObject();
                    j1.put("return_data",post_recode);
                    j1.put("i",i);
                    Message message = uiHandler.obtainMessage(4, j1.toString());
                    uiHandler.sendMessage(message);
                }catch(Exception ex){

                }
            }
        });
        thread.start();
    }
    public void get_bind_list(){
        Thread thread = new Thread(new Runnable(){
            public void run(){
                HttpUtils httputils = new HttpUtils();
                String url;
                JSONObject j = new JSONObject();

                // Requests the binding list for userid and the fixed device name; the reply text
                // is posted as message 3.
                url = getParam.mainUrl+"?m=member&c=data_api&a=get_bind_list&equipment=quaridor&device_name=bp_a223&userid="+userid;
                String post_recode = httputils.sendGet(url, j);
                Message message = uiHandler.obtainMessage(3, post_recode);
                uiHandler.sendMessage(message);
            }
        });
        thread.start();
    }
    /**
     * Any earlier dialog is dismissed before the new one is made, so only one shows. A touch
     * outside it does not close it.
     */
    public void showProgress(String msg){
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog =new ProgressDialog(MainActivity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(msg);
        dialog.show();
    }
    public void dismissProgress(){
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
