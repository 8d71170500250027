/*
 * Shows member pages in a WebView through drwebview_member, which configures the view and exposes
 * a JavaScript bridge named "jstojava". Through the bridge a page can navigate, save an avatar
 * path into the local SQLite member table and a cookie, or start an upload. Upload stores its ids
 * in activity fields and opens the Avatar activity for a result. onActivityResult reads the
 * returned extras and calls back into the page with a javascript: URL. The user id read from
 * SQLite in onCreate is forwarded to Avatar.
 */
package com.Teltetec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TangJian.TelteTec.R;

import libs.SQLiteOpenHelper;
import libs.getParam;
import libs.global;

public class webview_box_member extends AppCompatActivity {
	private ProgressBar topbar;
    public ProgressBar progressBar;
    public WebView WebView;
    public Button gourl;
    public String go_url;
    public drwebview_member wb;
	public Context context;
    public global G;
    public getParam P=new getParam();
	private ProgressBar mPgBar;
    public boolean haveprogressBar=false;
    private TextView mTvProgress;
    public Uri photoUri;
    private View upView;
    /**
     * Request code sent with the storage permission request in upload.
     */
    public static int READ_EXTERNAL_STORAGE=2;
    /**
     * The upload fields are set by the bridge's upload call and overwritten by the Avatar result;
     * userid comes from get_userid in onCreate.
     */
    Dialog showbox_dialog;
    String uploadid;
    String uploadac;
    String file_id;
    String filename;
    String userid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
		this.context=this;
        G = new global(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //由窗口绘制系统栏背景
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(R.color.top_corlor));
        }
        // 首先定义获取传递参数
        Bundle b=this.getIntent().getExtras();
        FrameLayout toobar=findViewById(R.id.toobar);
        // With no extras at all, b is null; both this block and the next catch the resulting
        // exception, so the toolbar keeps its layout state and the 404 page loads.
        try {
            String bt=b.getString("toobar");
            if(bt.equals("true")){
                toobar.setVisibility(View.VISIBLE);
            }else if(bt.equals("false")){
                toobar.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }
        try{
            this.go_url=b.getString("url");
        }catch (Exception e){
            this.go_url="file:///android_asset/templates/error/404.html?notarget=1";
        }
        // An empty "url" extra falls back to the app's main address from getParam.
        if("".equals(this.go_url)){
            this.go_url=P.mainUrl;
        }
        this.initViews();
        // Building drwebview_member applies the settings and creates the bridge, so it must follow
        // initViews and precede the first go.
        this.wb = new drwebview_member(this.WebView);
        this.wb.go(this.go_url);
        this.initEvents();
        userid=this.get_userid();
    }


    /**
     * 初始化UI实例
     */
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
    class MyButtonListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // 自定义的切换动画
            webview_box_member.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            switch (v.getId()) {
                case R.id.topbar_back:
                    WebView.loadData("<a></a>", "text/html", "utf-8");
                    finish();
                    break;
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity; the page is then replaced with an empty document.
        WebView.loadData("<a></a>", "text/html", "utf-8");
    }
    /**
     * Wraps the activity's WebView: init applies settings, the bridge, progress, download and
     * navigation handling, and go is the single load path for the first page, links, bridge
     * navigation and result callbacks.
     */
    public class drwebview_member {
        public  String url;
        public WebView box;
        public  drwebview_member(WebView b){
            box=b;
            this.init();
        }
        /**
         * Assigned inside init while the constructor runs, so it is set before any call to go.
         */
        Object bridge;//页面调用的原生接口 jstojava，只给本应用自己的页面
        public void go(String url){
            // The bridge object, its JavaScript name and the target URL go to global.set_bridge
            // before every load, including javascript: URLs.
            global.set_bridge(box, bridge, "jstojava", url);
            box.loadUrl(url);
        }
        @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
        public  void init(){
            box.getSettings().setJavaScriptEnabled(true);

            box.getSettings().setPluginState(WebSettings.PluginState.ON);
            box.getSettings().setDomStorageEnabled(true);
            box.getSettings().setDatabaseEnabled(true);
            box.getSettings().setAppCacheEnabled(true);
            box.getSettings().setSupportMultipleWindows(true);

            box.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            box.getSettings().setDefaultTextEncodingName ("utf-8");
            // 是否支持缩放
            box.getSettings().setBuiltInZoomControls(true);
            // 使用宽视口
            box.getSettings().setUseWideViewPort(true);
            box.getSettings().setTextSize( WebSettings.TextSize.NORMAL);
            box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            box.getSettings().setGeolocationEnabled(true);
            box.setHorizontalScrollBarEnabled(false); //滚动条水平
            box.setVerticalScrollBarEnabled(false); //滚动条垂直
            /**
             * 添加开放给JS桥接的本地对象
             */
            box.addJavascriptInterface(bridge=new Object()
            {

                @JavascriptInterface
                public void isok(){
                }

                @JavascriptInterface
                public void gourl(final String url)
                {
                    // 桥接方法在后台线程执行，WebView 须在主线程加载
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            go(url);
                        }
                    });
                }
                @JavascriptInterface
                public void i_goback(String url)
                {
                    // The helper's onCreate is called explicitly on the writable database before
                    // the update, as in get_userid.
                    SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(context);
                    SQLiteDatabase db = ordersDBHelper.getWritableDatabase();
                    ordersDBHelper.onCreate(db);
                    try{
                        // Member row id 1 gets the full avatar address: url "upload/a.jpg" becomes
                        // P.mainUrl followed by that path; update errors are ignored, and the
                        // cookie keeps only the relative path.
                        db.execSQL("update member set avatar=? where id=1;", new Object[]{P.mainUrl+url});
                    }catch (Exception e){
                    }
                    G.set_cookie("avatar_filename",url);
                    finish();
                }
                @JavascriptInterface
                public void upload(final String uploadid,final String uploadac,String file_id){
                    webview_box_member.this.uploadid=uploadid;
                    webview_box_member.this.uploadac=uploadac;
                    webview_box_member.this.file_id=file_id;
                    // API 22 及以下安装时已授权，直接打开上传页
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);
                    }else{
                        Intent intent = new Intent(context, Avatar.class);
                        Bundle b=new Bundle();
                        b.putString("uploadid",webview_box_member.this.uploadid);
                        b.putString("uploadac",webview_box_member.this.uploadac);
                        b.putString("file_id",webview_box_member.this.file_id);
                        b.putString("userid",webview_box_member.this.userid);
                        intent.putExtras(b);
                        // The result comes back in onActivityResult under getParam.UPLOAD_IMG.
                        startActivityForResult(intent,getParam.UPLOAD_IMG);
                    }

                }
            }
                    ,"jstojava");
            box.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 the bar hides and the scrollbars turned off in init come back; below
                    // that the bar shows the percentage.
                    if (newProgress == 100) {
                        //加载完毕
                        box.setHorizontalScrollBarEnabled(true);
                        box.setVerticalScrollBarEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        //显示一个进度条
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            });
            // The WebView saves nothing itself; the download URL is handed as ACTION_VIEW to
            // whichever app handles it.
            box.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }

            });

            box.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                    view.stopLoading();
                    view.clearView();
                    // The error page is loaded directly through box.loadUrl, so it skips go and
                    // set_bridge.
                    box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url=");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link goes through go so that set_bridge runs for the new URL;
                    // returning true stops the WebView from loading it a second time.
                    go(url);
                    return true;
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }


                @Override
                public void onPageFinished(WebView view, String url) {
//                    页面加载完成
                    super.onPageFinished(view, url);
                }
            });
        }
    }


    /**
     * Reads every row of member and keeps the userid of the last one: rows with "7" then "9" give
     * "9". Returns null when the table is empty or when the query or column lookup throws.
     */
    public String get_userid(){
        SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(context);
        SQLiteDatabase db =ordersDBHelper.getWritableDatabase();
        ordersDBHelper.onCreate(db);
        String name = null;
        try {
            Cursor cursor = db.rawQuery("select * from member;",null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex("userid"));
                }
            }
            cursor.close();
        } catch (Exception e) {}
        return name;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results whose code is not RESULT_OK are handled here; for UPLOAD_IMG the returned
        // extras replace the upload fields, and null data throws inside the try and is ignored.
        if (resultCode != RESULT_OK) {
            switch (requestCode) {
                case getParam.UPLOAD_IMG:
                    try {
                        Bundle b = data.getExtras();
                        filename = b.getString("filename");
                        file_id = b.getString("file_id");
                        uploadid = b.getString("uploadid");
                        uploadac = b.getString("uploadac");
                        // This string is only logged.
                        String re="javascript:upload_back2(\'" + filename + "\',\'" + uploadid + "\',\'" + file_id + "\');";
                        Log.e("re",re);
                        // For filename "a.jpg" the page runs
                        // javascript:case_record_uploadback('a.jpg'); this goes through go, so
                        // set_bridge runs as well.
                        wb.go("javascript:case_record_uploadback('"+filename+"');");
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
