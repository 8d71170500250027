/*
 * Connects an Android WebView to native actions for a hybrid app. Each constructor takes one of
 * three host activity types, records which one in w_type, and then calls init to set up the
 * WebView. init turns on JavaScript, exposes a jsActive instance to pages as "jstojava", and
 * installs clients that drive the progress bar, answer location prompts and route every
 * navigation. A navigation is either sent to the dialer or another app, loaded in place after
 * global.set_bridge runs, or opened in a new webview_box-style activity. Bridge methods run off
 * the UI thread, so any that touch views post to mHandler2. Login JSON is written through
 * setlogin_ into the local member table, and logout drops that table.
 */
package libs;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.Teltetec.Images;
import com.Teltetec.webview_box;
import com.Teltetec.webview_box_index;
import com.Teltetec.webview_box_lbs;
import com.Teltetec.webview_box_member;
import com.Teltetec.webview_box_sports_video;
import com.realsil.ota.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per hosting WebView; which host field is non-null depends on the constructor used,
 * and bridge methods such as goback, goback2, open_gps and upload dereference a specific one of
 * them.
 */
public class drwebview {

    public String str;
    public WebView box;
    public FrameLayout frameLayout;
    /**
     * Created on the thread that builds this object, normally the UI thread, so runnables posted
     * from bridge calls run where views may be changed.
     */
    private Handler mHandler2 = new Handler();
    public Context MainActivity;
    private webview_box webviewBox;
    private webview_box_index webviewBoxIndex;
    private webview_box_lbs webviewBoxLbs;
    private global G;
    private  boolean haveprogressBar = false;
    private  ProgressBar progressBar;
    /**
     * 1 means webviewBox is set, 2 means webviewBoxIndex, 3 means webviewBoxLbs; goback switches
     * on it.
     */
    private  int w_type = 0;
    /**
     * Static, so shared by every instance: shouldOverrideUrlLoading stores the last requested URL
     * here and onReceivedError uses it as the error page's return address.
     */
    public static String nowurl_ = "";
    /**
     * Holds whatever string the page passes to mysetgoback, reset to "" by mycleargoback.
     */
    public String mysetgoback_function = "";
    public  static AccessibilityService mActivity ;

    private String zhongjie_getVersions;

    private String uploadid;
    private String uploadac;
    private String file_id;

    protected Handler handler;
    private SQLiteDatabase db;
    SQLiteOpenHelper ordersDBHelper;
    private Handler mHandler;
    /**
     * Single instance reused both for addJavascriptInterface in init and for every set_bridge
     * call, so state stays on one object.
     */
    private jsActive js = new jsActive();//页面调用的原生接口 jstojava


    public drwebview(WebView mWebView, Context MainActivity_, webview_box activity){
        w_type = 1;
        webviewBox = activity;
        setupWebView(mWebView,MainActivity_);
    }
    public drwebview(WebView mWebView, Context MainActivity_, webview_box_index activity){
        w_type = 2;
        webviewBoxIndex = activity;
        setupWebView(mWebView,MainActivity_);
    }
    public drwebview(WebView mWebView, Context MainActivity_, webview_box_lbs activity){
        w_type = 3;
        webviewBoxLbs = activity;
        setupWebView(mWebView,MainActivity_);
    }

    /**
     * Must finish before any loading: it sets MainActivity and G, which init and every bridge
     * method read, and then calls init.
     */
    private void setupWebView(WebView mWebView, Context MainActivity_){
        MainActivity = MainActivity_;
        G = new global(MainActivity);
        box = mWebView;
        init();
    }

    public String url;
    public void setToobar(FrameLayout t){
        this.frameLayout = t;
    }
    public void setProgressBar(ProgressBar p){
        this.progressBar = p;
        this.haveprogressBar = true;
    }

    /**
     * Loads whatever seturl or gourl last stored in url.
     */
    public void go(){go(url);};
    /**
     * The bridge is attached before loading, and history is cleared so the back stack starts at
     * this URL rather than the previous page.
     */
    public void go(String url_){
        global.set_bridge(box, js, "jstojava", url_);
        box.clearHistory();
        box.clearView();
        box.loadUrl(url_);
    }
    public void seturl(String url_){
        this.url = url_;
    }

    //会员表中的 userid，没有会员时为 ""
    public String get_userid(){
        return G.get_userid();
    }


    /**
     * An empty string returns false without touching the clipboard; the copy bridge methods turn
     * this result into a toast or return it to the page.
     */
    public boolean copy_str(String copy_str){
        if(!copy_str.equals("")){
            ClipboardManager copy = (ClipboardManager) MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            copy.setText(copy_str);
            return true;
        }
        return false;
    }


//+写入到本地数据库===================================================================
public void setlogin_(JSONObject jsStr){
    SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(MainActivity);
    SQLiteDatabase db = ordersDBHelper.getWritableDatabase();
    ordersDBHelper.onCreate(db);
    try{


        //插入数据===================
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // 实例化模板对象
        // regdate arrives as a string of Unix seconds; a missing key or non-numeric text throws
        // here and ends up in the catch below.
        int timestamp = Integer.parseInt(jsStr.getString("regdate"));
        // Multiplying by 1000L gives milliseconds in long arithmetic; with an int factor,
        // 1500000000 * 1000 would overflow the int range before the Date was built.
        String sportday = sdf.format(new Date(timestamp * 1000L));

        Log.e("sportday",sportday);

        // The id is fixed at 1, so each save targets the same row id, and REPLACE removes a
        // conflicting row before inserting. The page key "portrait" is stored in the avatar
        // column.
        db.execSQL("replace into member (id,userid,username,auth,nickname,avatar,sportday) values (1,?,?,?,?,?,?);",
                new Object[]{jsStr.getString("userid"),jsStr.getString("username"),jsStr.getString("auth"),jsStr.getString("nickname"),jsStr.getString("portrait"),sportday});
        Cursor cursor = db.rawQuery("select * from member;",null);
        while(cursor.moveToNext()) {
            Log.e("userid", cursor.getString(cursor.getColumnIndex("userid")));
            Log.e("username", cursor.getString(cursor.getColumnIndex("username")));
            Log.e("avatar", cursor.getString(cursor.getColumnIndex("avatar")));
        }
        cursor.close();
    }catch (Exception e){
        Log.e("data3",e.getMessage().toString());
        // All three bridge callers catch Exception, so after this throw setlogin skips opening the
        // index page and setregister skips closing the page.
        throw new RuntimeException(e);//调用者不再当作已保存
    }finally {
        // Runs on both success and failure, so the database handle opened above is released either
        // way.
        db.close();
    }
}




    /**
     * Returns null when the text is not valid Base64 (the decode throws and is caught) or when the
     * bytes are not a decodable image.
     */
    public Bitmap stringtoBitmap(String string){
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[]bitmapArray;
            bitmapArray = Base64.decode(string,Base64.DEFAULT);
            bitmap= BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect; Base64.DEFAULT breaks the output
     * into lines, so callers may receive embedded newlines.
     */
    public String bitmaptoString(Bitmap bitmap){
        //将Bitmap转换成字符串
        String string=null;
        ByteArrayOutputStream bStream=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100,bStream);
        byte[]bytes=bStream.toByteArray();
        string= Base64.encodeToString(bytes,Base64.DEFAULT);

        return string;
    }

    /**
     * Called once from setupWebView; it sets up the WebView's settings, the JS bridge and all
     * three listeners before the first load.
     */
    public void init(){
        box.getSettings().setJavaScriptEnabled(true);   //设置webview可以执行JavaScript脚本
        box.getSettings().setPluginState(WebSettings.PluginState.ON);   //设置webview可以使用插件
        // Pages are always fetched from the network and the HTTP cache is not used.
        box.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        box.getSettings().setDomStorageEnabled(true);
        box.getSettings().setDatabaseEnabled(true);
        String cacheDirPath = MainActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // Geolocation data is kept in the app's private "database" directory.
        box.getSettings().setGeolocationDatabasePath(cacheDirPath);
        box.getSettings().setAppCacheEnabled(true);
        box.getSettings().setSupportMultipleWindows(true);
        box.getSettings().setLoadWithOverviewMode(true);
        box.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        box.getSettings().setDefaultTextEncodingName("utf-8");  //设定默认编码
        box.getSettings().setSupportZoom(false);

        box.getSettings().setBuiltInZoomControls(true); //设置显示缩放按钮

        box.getSettings().setUseWideViewPort(true);

        box.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        box.getSettings().setGeolocationEnabled(true);
        //加载期间不显示滚动条
        box.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        box.setVerticalScrollBarEnabled(false);
        //实现js调用Java代码
        box.addJavascriptInterface(js, "jstojava");

        // Shows the progress bar only when setProgressBar was called earlier, because
        // haveprogressBar guards every access to progressBar.
        box.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {  //载入进度改变而触发
                //加载完成隐藏进度条
                if (newProgress == 100) {
                    // Scroll bars are hidden during load in init and come back here at 100
                    // percent.
                    box.setHorizontalScrollBarEnabled(true);
                    box.setVerticalScrollBarEnabled(true);

                    if(haveprogressBar){
                        progressBar.setVisibility(View.GONE);

                    }

                } else {
                    if(haveprogressBar){

                        progressBar.setVisibility(View.VISIBLE);

                        //设置进度值
                        progressBar.setProgress(newProgress);
                    }
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            //只允许本应用自己的页面定位
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The third argument false means the decision is not remembered, so this callback
                // runs again on each prompt from an origin.
                callback.invoke(origin, global.is_own_page(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);

            }


        });
        //===========处理下载====================
    box.setDownloadListener(new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            // Downloads are only logged; nothing is saved.
            Log.e("setDownloadListener", Uri.parse(url).toString());

            if(url.indexOf("data:image/")>=0){
            }
        }
    });
        //===========webViewClient====================
    box.setWebViewClient(new WebViewClient() {
        // Replaces the failed page with the bundled 404 page and passes it a URL to return to.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            view.stopLoading();// 停止加载
            view.clearView();// 清空

            if(haveprogressBar){
                progressBar.setVisibility(View.GONE);
            }

            // 显示错误页，并带上要返回的地址
            String backurl;
            // Prefers the last URL routed through shouldOverrideUrlLoading, which may differ from
            // the failing subresource or redirect URL.
            if(nowurl_!=""){
                backurl = nowurl_;
            }else{
                backurl = failingUrl;
            }

            try {
                // Encoding keeps characters such as ?, & and = in the return URL from being read
                // as parameters of the error page's own query. If encoding fails, the raw URL is
                // appended.
                backurl = URLEncoder.encode(backurl,"utf8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // notarget=1 is in the error page's query, so links on it fall into the notarget
            // branch and load in place.
            box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url="+backurl);
        }

        // Checks run in order and the first match wins. Returning false lets the WebView load the
        // URL in place, after set_bridge at the end; returning true means the URL was handled here
        // or dropped.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent();
            boolean  return_  = true;
            boolean skip = false;
            nowurl_ = url;

            // When the URL equals the original URL, none of the branches run and true is returned,
            // so the WebView does not load it.
            if(!url.equals(box.getOriginalUrl())){
                String notarget = global.getUrlParam("notarget",url);
                String target = global.getUrlParam("target",url);


                Log.e(">>>>>>>>>>target",target);
                Log.e(">>>>>>>>>>gourl",url);
                if(url.indexOf("tel:")>=0){
                    url = url.replace("tel://","");
                    String num = url.replace("tel:","").trim();
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+num));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.startActivity(intent);
                }else if (notarget.equals("1")){
                    return_  = false;

                }else if (url.indexOf("javascript:") >= 0){
                    return_  = false;
                }
                //qq登陆相关的链接不进入相关页面
                else if (url.indexOf("qq.com") >= 0) { return_ = false; }
                else if (url.indexOf("login.html") >= 0) { return_ = false; }
                else if (url.indexOf("qq_login=1") >= 0) { return_ = false; }
                //首页不进入相关页面
                else if (url.indexOf("index2/index.html") >= 0) { return_ = false;
                }else{
                    // Set to 1 for QQConnect pages so the new activity is told to hide its
                    // toolbar.
                    int toobar = 0;
                    if(url.indexOf("QQConnect")>=0){
                        toobar = 1;
                        // The login callback loads in place with the bridge attached and returns
                        // right away, skipping the final set_bridge line.
                        if(url.indexOf("callback.php")>=0){
                            global.set_bridge(box, js, "jstojava", url);
                            return false;
                        }
                    }

                    if(url.indexOf("equipment_list.html")>=0){
                    }

                    // The pages in this chain open dedicated activities, all except plan_complete,
                    // which loads in place. skip stops the generic target handling below from
                    // opening a second window.
                    if(url.indexOf("course_content")>=0){
                        skip = true;
                        Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box_sports_video.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        startIntent.putExtras(bundle);
                        MainActivity.startActivity(startIntent);
                    }else if (url.indexOf("plan/fit_sport_.html") >= 0){
                        // avatar_filename is reset to "0" before the lbs and member activities
                        // open; pages read it through get_avatar_filename.
                        G.set_cookie("avatar_filename","0");
                        Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box_lbs.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("toobar", "false");
                        startIntent.putExtras(bundle);
                        MainActivity.startActivity(startIntent);
                        skip = true;
                    }else if (url.indexOf("plan/plan_complete.html") >= 0){
                        return_ = false;
                        skip = true;
                    } else if (url.indexOf("diet_userdata.html") >= 0) {
                        G.set_cookie("avatar_filename","0");
                        Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box_member.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("toobar", "false");
                        startIntent.putExtras(bundle);
                        MainActivity.startActivity(startIntent);
                        skip = true;
                    } else if (url.indexOf("perfect_data.html") >= 0) {
                        G.set_cookie("avatar_filename","0");
                        Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box_member.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("toobar", "false");
                        startIntent.putExtras(bundle);
                        MainActivity.startActivity(startIntent);
                        skip = true;
                    }

                    if(skip==false){

                        // Reached only when none of the page rules matched.
                        if(target.equals("_self")){
                            return_ = false;
                        }else if (url.startsWith("https://wx.tenpay.com/")) {
                            return_ = false;
                        } else if (url.startsWith("weixin://wap/pay?")) {

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            MainActivity.startActivity(intent);
                        } else if (url.contains("alipay.com")) {
                            if (url.contains("platformapi") || url.contains("startApp")) {
                                try {
                                    Intent intent2;
                                    // Parses an intent: URI into an Intent. Clearing the component
                                    // stops the URI from naming a specific app component, so the
                                    // system resolves it from its action, data and the BROWSABLE
                                    // category; a parse or launch failure is only logged.
                                    intent2 = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                    intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent2.setComponent(null);

                                    MainActivity.startActivity(intent2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                return_ = false;
                            }
                        } else if (target.equals("_blank") || notarget.equals("")) {
                            Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            if(toobar==1){
                                bundle.putString("toobar", "false");
                            }else{
                                bundle.putString("toobar", "true");
                            }

                            startIntent.putExtras(bundle);
                            MainActivity.startActivity(startIntent);
                            if(url.endsWith("&_blank")){
                                skip = true;
                            }
                        }
                    }


                }

            }



            if(!return_) global.set_bridge(box, js, "jstojava", url);//在本页加载：别的网站的页面不能调用 jstojava
            return return_;  //return  true   ——————表示通过此监听器处理WebView的url的加载操作 return false—————— 表示由系统自己根据自带逻辑执行加载操作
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

    /**
     * Deletes depth-first: a directory's children go before the directory, because File.delete
     * removes only empty directories. A path that does not exist only shows a toast.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Toast.makeText(MainActivity.getApplicationContext(),"你的应用已经很干净了",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty url falls back to getParam.mainUrl and an empty title to the app name. image is
     * passed to OnekeyShare as a local file path.
     */
    private void showShare(String url,String title,String content,String image,String auth) {
        if(url.equals("")){url=getParam.mainUrl;}
        if(title.equals("")){title=MainActivity.getString(R.string.app_name);}

        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(content);
        oks.setImagePath(image);

        oks.setUrl(url);
        oks.setComment(content);
        oks.setSite(MainActivity.getString(R.string.app_name));
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(MainActivity);
    }

    /**
     * Every method here is called from page JavaScript on the WebView's bridge thread, not on the
     * UI thread, so those that change views post to mHandler2.
     */
    @SuppressLint({"JavascriptInterface","SetJavaScriptEnabled"})
    class jsActive{
        @JavascriptInterface
        public void isok(){
        }
        // Stores the URL at once, but the load itself runs on the UI thread through go(), which
        // clears history and re-attaches the bridge.
        @JavascriptInterface
        public void gourl(String url_){
            url = url_;
            mHandler2.post(new Runnable() {
                public void run() {
                    seturl(url);
                    go();
                }
            });

        }

        // Asks SysApplication for the position of webviewBox and closes the activity at that
        // position.
        @JavascriptInterface
        public void close() {
            int id = SysApplication.getInstance().getActivitySize(webviewBox);
            Log.e("id",String.valueOf(id));
            SysApplication.getInstance().closeActivity(id);

        }

        // Delegates to the host activity selected by w_type; only the lbs host is called through
        // the handler.
        @JavascriptInterface
        public void goback(){
            Log.e("ac","goback");

            if(w_type==1) webviewBox.goback();
            if(w_type==2) webviewBoxIndex.goback();
            if(w_type==3) mHandler2.post(new Runnable() {
                public void run() {
                    webviewBoxLbs.goback();
                }
            });

        }
        // Finishes the webview_box host set by the first constructor, whatever w_type is.
        @JavascriptInterface
        public void goback2(){
            Log.e("ac","goback");
            webviewBox.finish();
        }
        @JavascriptInterface
        public void reload(){
            mHandler2.post(new Runnable() {
                public void run() {
                    box.reload();
                }
            });

        }

        // Caches the version code in zhongjie_getVersions before returning it as a string.
        @JavascriptInterface
        public String mygetVersion() {
            zhongjie_getVersions = String.valueOf(G.getAppVersionCode(MainActivity));
            return zhongjie_getVersions;
        }

        @JavascriptInterface
        public String mygetVersionName() {
            return String.valueOf(G.getAppVersionName(MainActivity));
        }

        // Forwards the page value to webviewBoxLbs.mpt_pay.
        @JavascriptInterface
        public void test_run(String num) {
           webviewBoxLbs.mpt_pay(num);
        }

        // Clears the WebView cache and then deletes the app cache directory recursively, showing a
        // toast before and after.
        @JavascriptInterface
        public void clearcache() {
            mHandler2.post(new Runnable() {
                public void run() {

                    Toast.makeText(MainActivity.getApplicationContext(),
                            "缓存清除中...", Toast.LENGTH_LONG).show();
                    box.clearCache(true);
                    deleteFile(MainActivity.getCacheDir());

                    Toast.makeText(MainActivity.getApplicationContext(),
                            "操作完成", Toast.LENGTH_LONG).show();

                }
            });
        }

        @JavascriptInterface
        public void mysetgoback(String str_) {
            mysetgoback_function = str_;
        }
        @JavascriptInterface
        public void mycleargoback() {
            mysetgoback_function = "";
        }

        // Also keeps the text in the outer str field before showing it as a toast on the UI
        // thread.
        @JavascriptInterface
        public void textbox(final String str_){
            str = str_;
            mHandler2.post(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.getApplicationContext(), str_, Toast.LENGTH_LONG).show();
                }
            });
        }
        // JS picks an overload by argument count: the one-argument form shows a toast with the
        // result, while the two-argument form below returns the result to the page without a toast
        // and ignores i.
        @JavascriptInterface
        public void copy(final String str_){
            str = str_;
            mHandler2.post(new Runnable() {
                public void run() {

                    if(copy_str(str_)==true){
                        Toast.makeText(MainActivity.getApplicationContext(), "✔复制成功", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(MainActivity.getApplicationContext(), "×复制错误", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean copy(String str_, int i){
            return copy_str(str_);
        }


        @JavascriptInterface
        public void set_toobar_title(String str){
            // The catch absorbs the failure when setToobar was never called and frameLayout is
            // null.
            mHandler2.post(new Runnable() {//界面只能在主线程改
                public void run() {
                    try {
                        frameLayout.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
        }
        @JavascriptInterface
        public void close_toobar(){
            mHandler2.post(new Runnable() {//界面只能在主线程改
                public void run() {
                    try {
                        frameLayout.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
        }

        // The JSON must contain url, title, content, auth and image; a missing key throws
        // JSONException, which shows a failure toast and shares nothing. auth is appended to the
        // shared text.
        @JavascriptInterface
        public void share(String str){
            try{
                JSONObject jsonstr = new JSONObject(str);

                String url = jsonstr.getString("url");
                String title = jsonstr.getString("title");
                String content = jsonstr.getString("content");
                String auth = jsonstr.getString("auth");
                String image = jsonstr.getString("image");

                if(auth.trim()!=""){
                    content = content+auth;
                }

                showShare(url,title,content,image,auth);

            } catch (JSONException e) {
                Toast.makeText(MainActivity.getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
            }


        }

        @JavascriptInterface
        public void home(){
            SysApplication.getInstance().exit();
        }
        // getParam.set_goY builds the Intent for the action name; null means nothing is started.
        @JavascriptInterface
        public void goY(String ac){


            getParam P = new getParam();
            Intent startIntent = P.set_goY(ac,MainActivity);
            if (startIntent != null) {
                MainActivity.startActivity(startIntent);
            }

        }
        // Opens a new webview_box on the main URL and then calls goback on the instance returned
        // by webview_box.getObj().
        @JavascriptInterface
        public void loaded(){
            Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", getParam.mainUrl);
            startIntent.putExtras(bundle);
            MainActivity.startActivity(startIntent);
            webview_box.getObj().goback();
        }

        // Unlike setlogin, this only saves the data and does not navigate.
        @JavascriptInterface
        //同步会员数据，直接写入本地数据库
        public void sync_member(String s){
            try{
                JSONObject jsStr = new JSONObject(s);

                setlogin_(jsStr);

            } catch (Exception e) {
            }
        }

        // The index activity opens only after setlogin_ succeeds; bad JSON or a failed write skips
        // both the navigation and the goback.
        @JavascriptInterface
        //将登录信息放置到数据库中，供基础页判断和显示
        public void setlogin(String s){

            try{
                JSONObject jsStr = new JSONObject(s);

               setlogin_(jsStr);

                Intent startIntent = new Intent(MainActivity.getApplicationContext(), webview_box_index.class);
                MainActivity.startActivity(startIntent);
                webview_box.getObj().goback();

                } catch (Exception e) {
            }

        }

        // Reuses close() so the page closes only after the member row is written.
        @JavascriptInterface
        //将登录信息放置到数据库中，然后关闭当前页面
        public void setregister(String s){

            try{
                JSONObject jsStr = new JSONObject(s);

                setlogin_(jsStr);

                close();

            } catch (Exception e) {
            }

        }

        // Order matters: the table is dropped first, then the index host runs logout_assist, and
        // only after that does home() exit through SysApplication.
        @JavascriptInterface
        //退出登录，删除数据库中的会员表
        public void logout(){
            SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(MainActivity);
            ordersDBHelper.getWritableDatabase().execSQL("DROP TABLE member");

            webview_box_index.getObj().logout_assist();
            home();

        }

        // Returns the cookie value stored by G; shouldOverrideUrlLoading sets it to "0" before
        // opening certain pages, and clear_avatar_filename sets it to "".
        @JavascriptInterface
        public String get_avatar_filename() {
            String avatar_filename = G.get_cookie("avatar_filename");
            Log.e("avatar_filename", avatar_filename);
            return avatar_filename;
        }
        @JavascriptInterface
        public void clear_avatar_filename() {
            G.set_cookie("avatar_filename","");
        }

        // Returns true when either the GPS or the network provider is enabled, so network-only
        // location also counts as on.
        @JavascriptInterface
        //gps是否打开,返回布尔类型
        public boolean is_open_gps(){
            boolean return_gps_status = false;
            Log.e("---------------->","yes");

            LocationManager manager = (LocationManager) MainActivity.getSystemService(Context.LOCATION_SERVICE);
            // GPS定位
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 网络定位
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps || network) {
                return_gps_status = true;
                Log.e("---------------->","true");
            }
            return return_gps_status;
        }

        // Opens the system location settings through the webview_box host.
        @JavascriptInterface
        //打开gps设置
        public void open_gps(){
            Log.e("open_gps", "open_gps");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            webviewBox.startActivity(intent);
        }



        // Forwards to the index host's getLocation_, and getLocation_3 below forwards to the lbs
        // host; each depends on the constructor having stored that host.
        @JavascriptInterface
        public void getLocation_2(){
            webviewBoxIndex.getObj().getLocation_();
        }

        @JavascriptInterface
        public String getLocation_3(){
            return webviewBoxLbs.getObj().getLocation_3();
        }

        // Shows a two-button dialog: the negative button only hides it, and the positive button
        // opens location settings and then hides it.
        @JavascriptInterface
        public void check_gps(){
            final AlertDialog alerts2=new AlertDialog.Builder(MainActivity).create();
            alerts2.setTitle("开启定位");
            alerts2.setMessage("定位未开启,请先开启定位功能？");
            alerts2.setButton(DialogInterface.BUTTON_NEGATIVE, "暂时不", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alerts2.hide();
                }
            });
            alerts2.setButton(DialogInterface.BUTTON_POSITIVE, "开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    MainActivity.startActivity(myIntent);
                    alerts2.hide();
                }
            });
            alerts2.show();
        }


        // The three ids are stored in fields before the permission check, so they survive while
        // the runtime permission dialog is shown.
        @JavascriptInterface
        public void upload(String uploadid_,String uploadac_,String file_id_){
            uploadid = uploadid_;
            uploadac = uploadac_;
            file_id = file_id_;

            // Runtime permissions apply only above API 22. When storage read access is missing,
            // the request is made with request code 2 and the picker does not open, so the page
            // has to call upload again once access is granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                if (ContextCompat.checkSelfPermission(MainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Requires MainActivity to be an Activity, because of the cast.
                    ActivityCompat.requestPermissions( (Activity)MainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},2);

                }else{
                    String userid = G.get_userid();

                    Intent intent = new Intent(MainActivity, Images.class);

                    Bundle b = new Bundle();
                    b.putString("uploadid",uploadid);
                    b.putString("uploadac",uploadac);
                    b.putString("file_id",file_id);
                    b.putString("userid",userid);

                    intent.putExtras(b);
                    // The Images activity is started from webviewBox, so its result returns to
                    // that host under getParam.UPLOAD_IMG.
                    webviewBox.startActivityForResult(intent, getParam.UPLOAD_IMG);
                }
            }else{
                String userid = G.get_userid();

                Intent intent = new Intent(MainActivity, Images.class);

                Bundle b = new Bundle();
                b.putString("uploadid",uploadid);
                b.putString("uploadac",uploadac);
                b.putString("file_id",file_id);
                b.putString("userid",userid);

                intent.putExtras(b);
                webviewBox.startActivityForResult(intent, getParam.UPLOAD_IMG);

            }

        }

        @JavascriptInterface
        public void sendPost(){
        }

        // Builds a map marker URI: the address is escaped with Uri.encode and used as both title
        // and content, while the coordinates are inserted as given. If no app handles the scheme,
        // startActivity throws ActivityNotFoundException.
        @JavascriptInterface
        public void baidu_addr(String lats,String lngs,String address_str){

            //启动百度地图并标注位置
            Intent intent = new Intent();
            intent.setData(Uri.parse("baidumap://map/marker?location="+lats+","+lngs+"&title="+Uri.encode(address_str)+"&content="+Uri.encode(address_str)+"&traffic=on"));

            MainActivity.startActivity(intent);
        }

        // Passes the region info to the index host's setdiqu.
        @JavascriptInterface
        public void setdiqu(String info){
            webviewBoxIndex.getObj().setdiqu(info);
        }

    }

}
