/*
 * Hosts a full-screen WebView for a sports-video page and gives the page a JavaScript bridge named
 * jstojava. Through the bridge the page can start, stop and check video downloads, send POST
 * requests, switch orientation and close the screen. A start request goes through down(), which
 * checks the storage permission and builds a file name from the category id, item id and title. It
 * then either starts a Download into Download/Teltetec/sports/video/ or reports that the .mp4
 * already exists. Progress and results come back as Messages to the handler, which renames
 * finished files and calls page functions such as update_progress and down_finish through go(). A
 * static field holds the live instance, which getObj() returns.
 */
package com.Teltetec;

import android.Manifest;
import android.app.DownloadManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TangJian.TelteTec.R;

import java.io.File;

import libs.Download;
import libs.HttpUtils;
import libs.download.network.FileDownloader;
import libs.getParam;
import libs.global;

import org.json.JSONObject;

public class webview_box_sports_video extends AppCompatActivity {
	/**
	 * Helper built from this activity's context in onCreate; sendPost uses it to turn the page's
	 * parameter string into a JSONObject.
	 */
	private global G;
    private WebView wb;
    private drwebview_sports_video box;
    private TextView resultView;
    private ProgressBar progressBar;
    /**
     * Replaced by a new FileDownloader for each download started in down(), and null until the
     * first one starts; the handler and stop_down clear its notFinish_ flag when a download ends
     * or is stopped.
     */
    public FileDownloader loader;
    private long mTaskId;
    private Context context;
    /**
     * The current Download; stop_down reads its mTaskId to remove that task from the system
     * DownloadManager.
     */
    public Download download;
    public  Thread download_Thread;
    private static webview_box_sports_video Sports_video;
    // Android 10 起下载只能存到标准公共目录，视频放在 Download/Teltetec/sports/video/ 下
    private String file_path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/Teltetec/sports/video/";
    /**
     * 下载后的文件名
     */
    private String file_name_video;
    /**
     * Created on the main thread with the activity, so its messages run on the UI thread, where
     * the progress bar and WebView must be touched. Bridge methods run on a WebView background
     * thread and report back through here. The what codes are: 1 raw progress, 2 a JavaScript call
     * to run, 3 a ready-made percentage, 4 file already complete, 5 permission requested, and -1
     * failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    progressBar.setProgress(msg.getData().getInt("size"));
                    // The percentage is progress over max. For example, progress 250 with max 1000
                    // gives num 0.25 and result 25, which is sent to the page as
                    // update_progress(25).
                    float num = ((float)progressBar.getProgress() / (float)progressBar.getMax());
                    int result = (int)(num * 100);

                    Log.e("progressBar.getProgress()",String.valueOf(progressBar.getProgress()));
                    String return_js;
                    // Only progress equal to max counts as finished; ProgressBar clamps
                    // setProgress to its max, so a size past the max also lands here.
                    if (progressBar.getProgress() == progressBar.getMax()) {
                        Log.e("进度==========>", progressBar.getProgress()+"");
                        Log.e("进度==========>", "===========================");
                        Log.e("进度==========>", progressBar.getProgress()+"");
                        Toast.makeText(webview_box_sports_video.this, R.string.down_success,Toast.LENGTH_LONG).show();
                        return_js="javascript:down_finish()";
                        if(!TextUtils.isEmpty(file_name_video)){
                            // Renames file_path + name + _tmp.mp4 to the final .mp4 name only when
                            // that file is present; with an empty file name no rename is tried.
                            File file = new File(file_path+file_name_video+"_tmp.mp4");
                            if(file.exists()){
                                file.renameTo(new File(file_path+file_name_video+".mp4"));
                            }
                        }
                        // Clearing notFinish_ marks the loader's download as ended.
                        loader.notFinish_ = false;
                    } else {
                        return_js="javascript:update_progress("+String.valueOf(result)+")";
                        Log.e("update_progress",String.valueOf(result));
                    }
                    box.go(return_js);
                    break;
                }
                case 2:
                    try {
                        // msg.obj is the JSONObject built by sendPost, and its fun field holds a
                        // complete javascript: URL. Any parse error is swallowed, so a malformed
                        // message simply runs nothing.
                        JSONObject data=new JSONObject(msg.obj.toString());
                        String return_js=data.getString("fun");
                        Log.e("return",return_js);
                        box.go(return_js);
                    }catch (Exception e){

                    }
                    break;
                case 3:
                    // Unlike case 1, the percentage arrives already computed under the progress
                    // key and is forwarded unchanged.
                    int progress=msg.getData().getInt("progress");
                    Log.e("progress=====",String.valueOf(progress));
                    box.go("javascript:update_progress("+String.valueOf(progress)+")");
                    break;
                case 4:
                    // down() sends this code when the .mp4 already exists. If a .tmp file for the
                    // current name is present it is renamed to .mp4 first, and then the page is
                    // told the download is finished.
                    if(!TextUtils.isEmpty(file_name_video)){
                        File file = new File(file_path+file_name_video + ".tmp");
                        if(file.exists()){
                            file.renameTo(new File(file_path+file_name_video+".mp4"));
                            // After a successful renameTo the old path no longer exists, so delete
                            // removes nothing; if the rename failed, this deletes the .tmp file.
                            file.delete();
                        }
                    }
                    box.go("javascript:down_finish()");
                    break;
                case 5:
                    // down() sends this code when the write permission is missing, so the page
                    // learns through down_re() that the download did not start.
                    box.go("javascript:down_re()");
                    break;
                case -1: {
                    box.go("javascript:down_error()");
                    Toast.makeText(webview_box_sports_video.this, R.string.down_error ,Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState){
		// The no-title feature and fullscreen flags are set before super.onCreate and
		// setContentView, because requestWindowFeature must be called before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
        context = this;
        Sports_video=this;
        G = new global(context);
		 
        // The launching intent must carry a url extra; without extras bd is null and getString
        // throws.
        Bundle bd = getIntent().getExtras();
        String go_url=bd.getString("url");
        FrameLayout toobar=findViewById(R.id.toobar);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        Log.e("url==>",go_url);
        wb = findViewById(R.id.WebView);
        // Building the wrapper configures the WebView and registers the jstojava bridge before the
        // first page loads.
        box = new drwebview_sports_video(wb);
        box.go(go_url);
        toobar.setVisibility(View.GONE);
    };
    /**
     * Returns the instance stored in onCreate, or null once that instance has been destroyed.
     */
    public static webview_box_sports_video getObj(){
        return  Sports_video;
    }
    public void goback(){
        this.finish();
    }
    /**
     * Reached from the page through start_down, so it runs on a bridge thread and reports progress
     * to the page only through handler messages. If WRITE_EXTERNAL_STORAGE is missing, it sends
     * code 5 and requests the permission. The page must then call again, since the permission
     * result is not handled in this class.
     */
    public void down(String catid,String id,String fid,String title,String url){
            Message msg = new Message();
            if (ContextCompat.checkSelfPermission(webview_box_sports_video.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                msg.what=5;
                handler.sendMessage(msg);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // A URL that does not contain the video host string is treated as relative and
                // prefixed with getParam.mainUrl; any other URL is used as given.
                if(url.indexOf("videohost.example")<0){
                    url=getParam.mainUrl+url;
                }
                // For example, catid 3, id 12 and title run give 3_12_run, so the finished file is
                // file_path + 3_12_run.mp4; is_files and set_video build the same name.
                file_name_video=catid+"_"+id+"_"+title;
                Log.e("save_path-->",file_path);
                Log.e("file_name_video---->",file_name_video);
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    File file = new File(file_path+file_name_video + ".mp4");
                    // If the .mp4 already exists, no download starts and the handler takes the
                    // finished path through code 4.
                    if(!file.exists()){
                        download = new Download(url, handler,webview_box_sports_video.this, 1);
                        loader = new FileDownloader();
                        // The path passed to start is relative to the public Downloads directory,
                        // which matches file_path, and the file carries a .tmp suffix while it
                        // downloads.
                        download.path = Environment.DIRECTORY_DOWNLOADS;
                        download.start("Teltetec/sports/video/" + file_name_video + ".tmp");
                    }else{
                        msg.what=4;
                        handler.sendMessage(msg);
                    }
                }else{
                    Toast.makeText(webview_box_sports_video.this, R.string.sdcarderror,Toast.LENGTH_LONG).show();
                }
            }
        }

    /**
     * Wraps one WebView: the constructor runs init once, and go loads any URL after passing the
     * bridge and that URL to global.set_bridge.
     */
    public class drwebview_sports_video {
        public String url;
        public WebView box;
        public drwebview_sports_video(WebView webView) {
            box = webView;
            init();
        }
        Object bridge;//页面调用的原生接口 jstojava，只给本应用自己的页面
        /**
         * Used both for page URLs and for javascript: strings from the handler, so set_bridge is
         * called with each URL before it loads.
         */
        public void go(String url_) {
            global.set_bridge(box, bridge, "jstojava", url_);
            box.loadUrl(url_);
        }
        @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
        public void init() {
            // 启用js
            box.getSettings().setJavaScriptEnabled(true);
            // 启用插件
            box.getSettings().setPluginState(WebSettings.PluginState.ON);
            // 启用DOM存储、数据库和应用缓存
            box.getSettings().setDomStorageEnabled(true);
            box.getSettings().setDatabaseEnabled(true);
            box.getSettings().setAppCacheEnabled(true);

            // 多窗口
            box.getSettings().setSupportMultipleWindows(true);

            // 滚动条显示在内容区域内
            box.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // 可以响应js中window.open
            box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // utf-8编码
            box.getSettings().setDefaultTextEncodingName("utf-8");
            // 显示放大缩小 controler
            box.getSettings().setBuiltInZoomControls(true);
            // 使用宽视口
            box.getSettings().setUseWideViewPort(true);
            // 正常字号
            box.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            // 单列布局
            box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // 允许地理位置定位
            box.getSettings().setGeolocationEnabled(true);
            // 取消横向滚动条
            box.setHorizontalScrollBarEnabled(false);
            // 取消纵向滚动条
            box.setVerticalScrollBarEnabled(false);
            // 添加可供js调用的对象
            box.addJavascriptInterface(bridge=new Object() {
                // Loads the given URL in this same WebView instead of opening a new activity.
                @JavascriptInterface
                public void gourl(String url_) {
                    go(url_);
                }
                @JavascriptInterface
                public void start_down(String catid,String id,String fid,String title,String url){
                    down(catid,id,fid,title,url);
                }
                // Ends the loader and removes the DownloadManager task whose id the current
                // Download holds; an earlier start_down must have set both loader and download.
                @JavascriptInterface
                public void stop_down(){
                    loader.notFinish_=false;
                    ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).remove(download.mTaskId);
                }
                @JavascriptInterface
                public void pause_down(String url) throws InterruptedException {
                            download_Thread.wait();
                }
                // Returns 1 when the finished .mp4 exists, 2 when only the .tmp file exists and -1
                // when neither does; if both exist, the .mp4 check wins.
                @JavascriptInterface
                public int is_files(String catid,String id,String fid,String title){
                    int flag;
                    // This local name shadows the field, so checking files never changes which
                    // file the handler renames.
                    String file_name_video=catid+"_"+id+"_"+title;
                    File file = new File(file_path+file_name_video + ".mp4");
                    if(!file.exists()){
                        file = new File(file_path+file_name_video + ".tmp");
                        Log.e("filename",file.toString());
                        if(!file.exists()){
                            flag=-1;
                        }else{
                            flag=2;
                        }
                    }else{
                        Log.e("filename",file.toString());
                        flag=1;
                    }
                    return  flag;
                }
                // 获取资源路径
                @JavascriptInterface
                public String set_video(String catid,String id,String title){
                    // Returns the absolute path of the expected .mp4 without checking that the
                    // file exists.
                    String file_name_video=catid+"_"+id+"_"+title;
                    File file = new File(file_path+file_name_video + ".mp4");
                    Log.e("file3",file.toString());
                    return   file.toString();
                }
                @JavascriptInterface
                public boolean if_nice(){
                    // Forces landscape, while if_nice_ below forces portrait; both return true to
                    // the page.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return  true;
                }
                @JavascriptInterface
                public boolean if_nice_(){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return  true;
                }
                @JavascriptInterface
                public String sendPost(final String url,final String prama,final String refun) {
                    HttpUtils hu=new HttpUtils();
                    JSONObject j=G.urltojson(prama);
                    String re=hu.sendPost(url,j);
                    if(!TextUtils.isEmpty(refun)){
                        try {
							JSONObject jj=new JSONObject();
                            // JSONObject.quote turns the body into a JavaScript string literal;
                            // for example, refun cb and body ok give javascript:cb("ok").
                            jj.put("fun","javascript:"+refun+"("+JSONObject.quote(re)+")");
							Message message=handler.obtainMessage(2,jj);
                            handler.sendMessage(message);
                        }catch (Exception e){
                            Log.e("sendPost",e.getMessage());
                        }
                    }
                    return re;
                }
                @JavascriptInterface
                public void goback(){
                webview_box_sports_video.this.finish();
                }
            }, "jstojava");
            box.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
            box.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    // On any load error, loading stops and the page is replaced with the bundled
                    // 404 page.
                    view.stopLoading();
                    view.clearView();
                    box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url=");
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each link the page navigates to opens in a new activity, and returning true
                    // keeps this WebView on its current page. Links to start_video.html open
                    // another instance of this activity, with the listed query values copied into
                    // a bundled asset URL; the calorie value is passed under the name calorid.
                    if(url.indexOf("start_video.html")>=0){
                        String catid=global.getUrlParam("catid",url);
                        String id=global.getUrlParam("id",url);
                        String cg=global.getUrlParam("cg",url);
                        String calorie=global.getUrlParam("calorie",url);
                        String total_time=global.getUrlParam("total_time",url);
                        String fangan=global.getUrlParam("fangan",url);
                        Intent startIntent = new Intent(context
                                .getApplicationContext(), com.Teltetec.webview_box_sports_video.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "file:///android_asset/sport/start_video.html?catid="+catid+"&id="+
                        id+"&cg="+cg+"&calorid="+calorie+"&total_time="+total_time+"&fangan="+fangan);
                        startIntent.putExtras(bundle);
                        context.startActivity(startIntent);
                    }else{
                        // All other links open in the general webview_box activity with the URL
                        // unchanged.
                        Intent startIntent = new Intent(context
                                .getApplicationContext(), com.Teltetec.webview_box.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        startIntent.putExtras(bundle);
                        context.startActivity(startIntent);
                    }
                    return true;
                }
                @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
        }
    }
    /**
     * Returns the text between the first strStart and the first strEnd, or an empty string when
     * either is missing; for example, a[b]c with [ and ] gives b. strEnd is searched from the
     * start of str, so it must occur after strStart or substring throws.
     */
    public String getInsideString(String str, String strStart, String strEnd) {
        if (str.indexOf(strStart) < 0) {
            return "";
        }
        if (str.indexOf(strEnd) < 0) {
            return "";
        }
        return str.substring(str.indexOf(strStart) + strStart.length(),
                str.indexOf(strEnd));
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    protected void installAPK(File file) {
        if(file.exists()){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + file.toString());
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, a tiny empty document replaces whatever page the
        // WebView was showing.
        wb.loadData("<a></a>","text/html","utf-8");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only while it still points to this instance, so destroying an older
        // instance does not clear a newer one created on top of it.
        if (Sports_video == this) Sports_video = null;
    }
}
