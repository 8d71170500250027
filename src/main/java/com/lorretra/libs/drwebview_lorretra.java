/*
 * Wraps an Android WebView so the app's pages can drive the watch and open other screens, by
 * installing a JavaScript bridge named jstojava2 plus chrome, download and navigation clients.
 * Bridge methods arrive on the WebView's bridge thread; those that touch views or dialogs post a
 * Runnable to mHandler2, while watch requests, HTTP fetches and activity starts run directly on
 * that thread. Watch requests go to the Watch with the shared BleCallback, so their results come
 * back through that callback. Each navigation that the app handles goes through go, which
 * registers the bridge for the target URL before loading it.
 */
package com.lorretra.libs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import com.Teltetec.webview_box;
import com.Teltetec.webview_box_index;
import com.Teltetec.webview_box_lbs;
import com.lorretra.sdk.Watch;
import com.lorretra.sdk.callback.BleCallback;
import com.lorretra.sdk.type.InfoType;
import com.lorretra.sdktest.lorretra_main;
import com.lorretra.setting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import libs.HttpUtils;
import libs.SQLiteOpenHelper;
import libs.getParam;
import libs.global;

import org.json.JSONException;
import org.json.JSONObject;

public class drwebview_lorretra {


    /**
     * Static, so it is shared by every instance. onReceivedError prefers it over url when choosing
     * the address to retry.
     */
    public static  String nowurl_="";
	private global G;
	/**
	 * Used as the Context for system services, toasts, dialogs and every startActivity call.
	 */
	public Context MainActivity;
	private drwebview_lorretra self;
	/**
	 * Created on the thread that builds this object, so Runnables posted from bridge methods leave
	 * the bridge thread and run on that thread's looper.
	 */
	private Handler mHandler2 = new Handler();
	public WebView box;
	public String url ;
	/**
	 * Holds the last text passed to textbox, copy or share.
	 */
	public String str;
	public JSONObject jsonstr;
	public BleCallback mBleCallback;
	public Watch watch  ;
	private boolean haveprogressBar=false;
	private ProgressBar progressBar;
	private Handler uiHandler;
	private String post_recode;
	public FrameLayout frameLayout;
	/**
	 * Name the page registers through mysetgoback; an empty string means no name is registered.
	 */
	public String mysetgoback_function ="";

	/**
	 * init runs before watch and mBleCallback are assigned. Bridge methods read these fields only
	 * when JavaScript calls them, so they see the values set here.
	 */
	public drwebview_lorretra(WebView mWebView, Context maincontext, Watch watch_,BleCallback pBleCallback,Handler uiHandler_){
		MainActivity =maincontext;
		G =new global(MainActivity);
		uiHandler =uiHandler_;
		self=this;
		box =mWebView;
		init();
		watch=watch_;
		mBleCallback=pBleCallback;

	}
	public void go(){
		// The bridge is handed to global.set_bridge together with the URL before each load, so
		// every load made through go does this first.
		global.set_bridge(box, bridge, "jstojava2", url);
		box.loadUrl(url);
	}

	/**
	 * Loads murl without storing it in url, so onReceivedError and the download listener still use
	 * the last URL set by seturl.
	 */
	public void go(String murl){
		global.set_bridge(box, bridge, "jstojava2", murl);
		box.loadUrl(murl);
	}
	private Object bridge;//页面调用的原生接口 jstojava2，只给本应用自己的页面
	public void seturl(String murl){
		url =murl;
	}

	/**
	 * Returns false and leaves the clipboard untouched for an empty string.
	 */
	public boolean copy_str(String u){
		boolean is_copy = false;
		if(!"".equals(u)){
			ClipboardManager cmb = (ClipboardManager)MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(u);
			is_copy = true;
		}
		return is_copy;
	}
	public void run_heart_rate_(String i ){
		// Any argument containing "true" after trimming turns heart-rate testing on, for example "
		// true " or "istrue". Anything else, including "TRUE", turns it off.
		if(i.trim().indexOf("true")>=0){
			watch.setHeartRateTestOnOff(true,mBleCallback);
		}else{
			watch.setHeartRateTestOnOff(false,mBleCallback);
		}
	}

	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	public void init(){
		// Scroll bars are switched off here and switched back on by onProgressChanged once a page
		// reaches 100 percent.
		box.getSettings().setJavaScriptEnabled(true);
		box.getSettings().setPluginState(WebSettings.PluginState.ON);
		box.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		box.getSettings().setDomStorageEnabled(true);
		box.getSettings().setDatabaseEnabled(true);
		box.getSettings().setAppCacheEnabled(true);
		box.getSettings().setSupportMultipleWindows(true);
		box.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		box.getSettings().setDefaultTextEncodingName("utf-8");
		box.getSettings().setSupportZoom(false);
		box.getSettings().setBuiltInZoomControls(true);
		box.getSettings().setUseWideViewPort(true);
		box.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		box.getSettings().setGeolocationEnabled(true);
		box.setHorizontalScrollBarEnabled(false);
		box.setVerticalScrollBarEnabled(false);

		box.addJavascriptInterface(
				bridge=new Object() {
					int count =1;
					@JavascriptInterface
					public void gourl(String url){
						// The URL is stored before posting and read back inside the Runnable. A
						// second call that arrives before the Runnable runs overwrites it, so both
						// Runnables load the later URL.
						self.url=url;
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								seturl(self.url);
								go();
							}
						});
					}
					//gourl2
					@JavascriptInterface
					public void gourl2(String url){
						// The new screen gets the URL and toolbar flag as extras.
						Intent intent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
						Bundle bundle = new Bundle();

						bundle.putString("url", url);
						bundle.putString("toobar", "false");
						intent.putExtras(bundle);
						MainActivity.startActivity(intent);
					}

					@JavascriptInterface
					public void goback(){
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								lorretra_main.getObj().goback();
							}
						});
					}

					@JavascriptInterface
					public void reload(){

						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								self.box.reload();
							}
						});
					}

					@JavascriptInterface
					public void mysetgoback(String str){
						// Only stores the name. Nothing in this class calls it.
						mysetgoback_function  =str;
					}

					@JavascriptInterface
					public void mycleargoback(){
						mysetgoback_function="";
					}
					@JavascriptInterface
					public void textbox(String text){

						str=text;
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								// Shows the captured parameter. The str field can already be
								// overwritten by another call by the time this runs.
								Toast.makeText(MainActivity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
							}
						});
					}

					@JavascriptInterface
					public void copy(String c){

						str=c;
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								if(self.copy_str(c)){
									Toast.makeText(MainActivity.getApplicationContext(), "✔复制成功", Toast.LENGTH_LONG).show();
								}else{
									Toast.makeText(MainActivity.getApplicationContext(), "×复制错误", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					// Overload that returns the result to JavaScript at once instead of showing a
					// toast. The int argument is ignored.
					@JavascriptInterface
					public boolean copy(String c,int i ){

						return self.copy_str(c);
					}

					@JavascriptInterface
					public  void share(String c){
						str= c.toString();
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								try {
									// getString throws JSONException if any of the five keys is
									// missing, so a partial object ends in the failure toast and
									// no share sheet.
									jsonstr = new JSONObject(c);
									String murl = jsonstr.getString("url");
									String mtitle = jsonstr.getString("title");
									String mcontent = jsonstr.getString("content");
									String mauth = jsonstr.getString("auth");
									String mimage = jsonstr.getString("image");
									// The author text is appended straight after the content, with
									// no separator.
									String d =mcontent+(mauth.trim()==""?"":mauth);
									OnekeyShare oks = new OnekeyShare();
									oks.setTitle(mtitle);
									oks.setText(d);
									oks.setUrl(murl);
									oks.show(MainActivity);

								} catch (JSONException e) {
									Toast.makeText(MainActivity.getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					@JavascriptInterface
					public void goY(String ac){
						// set_goY decides the target screen from ac. A null result means nothing
						// opens and the current page stays.
						Intent MyIntent = new getParam().set_goY(ac,MainActivity);
						if (MyIntent!=null){
							MainActivity.startActivity(MyIntent);
							// Main's goback runs only after the new activity has been started.
							lorretra_main.getObj().goback();
						}
					}
					//同步全部数据
					@JavascriptInterface
					public void all_update_date(){
						// All eight requests are issued one after another without waiting, and
						// each result comes back through mBleCallback.
						watch.getSportInfo(InfoType.CURRENT_INFO,mBleCallback);
						watch.setTimeToNew(mBleCallback);
						watch.getHeartRateInfo(InfoType.CURRENT_INFO,mBleCallback);
						watch.getHeartRateInfo(InfoType.HISTORY_INFO,mBleCallback);
						watch.getBloodPressureInfo(InfoType.HISTORY_INFO,mBleCallback);
						watch.getBloodOxygenInfo(InfoType.CURRENT_INFO,mBleCallback);
						watch.getSleepInfo(InfoType.HISTORY_INFO,mBleCallback);
						watch.getSleepInfo(InfoType.CURRENT_INFO,mBleCallback);

					}
					//同步运动数据
					@JavascriptInterface
					public void get_sportget_sport(){
						// The watch clock is synced before the sport request is sent.
						synctime();
						watch.getSportInfo(InfoType.CURRENT_INFO,mBleCallback);
					}
					//同步时间
					@JavascriptInterface
					public void synctime(){
						watch.setTimeToNew(mBleCallback);
					}


					@JavascriptInterface
					public void get_heart_rate(){
						watch.getHeartRateInfo(InfoType.CURRENT_INFO,mBleCallback);
					}

					@JavascriptInterface
					public void get_heart_rate_history(){
						watch.getHeartRateInfo(InfoType.HISTORY_INFO,mBleCallback);

					}
					@JavascriptInterface
					public void get_bp(){
						watch.getBloodPressureInfo(InfoType.HISTORY_INFO,mBleCallback);
					}
					@JavascriptInterface
					public void get_bo(){
						watch.getBloodOxygenInfo(InfoType.CURRENT_INFO,mBleCallback);
					}
					@JavascriptInterface
					public void get_sleep(){
						// History is requested before current sleep data.
						watch.getSleepInfo(InfoType.HISTORY_INFO,mBleCallback);
						watch.getSleepInfo(InfoType.CURRENT_INFO,mBleCallback);
						Log.e("睡眠--->", "已经执行");

					}
					@JavascriptInterface
					public void run_heart_rate(String str){
						run_heart_rate_(str);
					}
					@JavascriptInterface
					public void run_bp(){
						watch.getBloodPressureInfo(InfoType.CURRENT_INFO,mBleCallback);
					}


					@JavascriptInterface
					public void gorun(){
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								// The avatar_filename cookie is reset to "0" before the sport
								// screen opens. shouldOverrideUrlLoading does the same for this
								// page.
								G.set_cookie("avatar_filename","0");
								Intent intent = new Intent(MainActivity.getApplicationContext(), webview_box_lbs.class);
								Bundle bundle = new Bundle();

								bundle.putString("url", getParam.mainUrl+"plan/fit_sport_.html");
								bundle.putString("toobar", "false");
								intent.putExtras(bundle);
								MainActivity.startActivity(intent);
							}
						});

					}
					@JavascriptInterface
					public void gosetting(){
						Intent intent = new Intent(MainActivity.getApplicationContext(), setting.class);
						MainActivity.startActivity(intent);
					}

					@JavascriptInterface
					public void tongji(String ac){
						String added="";
						// A switch on a String throws NullPointerException for a null ac. For
						// example, "bp_7" selects history_data_mmhg.html?day=7, which becomes
						// ...?day=7&userid=42 once the user id is appended.
						switch (ac){
							case "sport":
								added= getParam.mainUrl+"medical/history_data_sport.html?";
								break;
							case "sport_7":
								added= getParam.mainUrl+"medical/history_data_sport.html?day=7";
								break;
							case "sport_30":
								added= getParam.mainUrl+"medical/history_data_sport.html?day=30";
								break;	
							case "heard":
								added= getParam.mainUrl+"medical/history_data_bpm.html?";
								break;
							case "heard_30":
								added= getParam.mainUrl+"medical/history_data_bpm.html?day=30";
								break;
							case "heard_7":
								added= getParam.mainUrl+"medical/history_data_bpm.html?day=7";
								break;
							case "bp":
								added= getParam.mainUrl+"medical/history_data_mmhg.html?";
								break;
							case "bp_30":
								added= getParam.mainUrl+"medical/history_data_mmhg.html?day=30";
								break;
							case "bp_7":
								added= getParam.mainUrl+"medical/history_data_mmhg.html?day=7";
								break;
							case "bo":
								added= getParam.mainUrl+"medical/history_data_spot.html?";
								break;
							case "bo_30":
								added= getParam.mainUrl+"medical/history_data_spot.html?day=30";
								break;

							case "bo_7":
								added= getParam.mainUrl+"medical/history_data_spot.html?day=7";
								break;
							case "sleep":
								added= getParam.mainUrl+"medical/history_data_sleep.html?";
								break;
							case "sleep_30":
								added= getParam.mainUrl+"medical/history_data_sleep.html?day=30";
								break;
							case "sleep_7":
								added= getParam.mainUrl+"medical/history_data_sleep.html?day=7";
								break;
						}
						// Keys without a day value end in "?", so the appended parameter reads
						// "?&userid=..." and stays a valid query.
						added+="&userid="+get_userid();
						Intent intent = new Intent(MainActivity.getApplicationContext(), webview_box.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", added);
						bundle.putString("toobar", "false");
						intent.putExtras(bundle);
						MainActivity.startActivity(intent);




					}
//心率
					@JavascriptInterface
					public void get_heart_rate_data(){
						// The GET runs synchronously on the bridge thread, so the JavaScript call
						// does not return until the response is passed to lorretra_main.
						String userid =get_userid();
						HttpUtils http = new HttpUtils();
						// The user id is concatenated without URL encoding.
						String url = getParam.mainUrl+"?m=member&c=data_api&a=get_medical_bpm_history&userid="+userid;
						JSONObject param = new JSONObject();
						String post_recode = http.sendGet(url,param);

						lorretra_main.getObj().get_heart_rate_data_(post_recode);

					}

					@JavascriptInterface
					public void get_bp_data(){
						String userid =get_userid();
						HttpUtils http = new HttpUtils();
						String url = getParam.mainUrl+"?m=member&c=data_api&a=get_medical_mmhg_history&userid="+userid;
						JSONObject param = new JSONObject();
						String post_recode = http.sendGet(url,param);
						lorretra_main.getObj().get_bp_data_(post_recode);
					}

					@JavascriptInterface
					public void get_bo_data(){
						String userid =get_userid();
						Log.e("______",getParam.mainUrl+"?m=member&c=data_api&a=get_medical_spot_history&userid="+userid);
						HttpUtils http = new HttpUtils();
						String url = getParam.mainUrl+"?m=member&c=data_api&a=get_medical_spot_history&userid="+userid;
						JSONObject param = new JSONObject();
						String post_recode = http.sendGet(url,param);
						lorretra_main.getObj().get_bo_data_(post_recode);
					}

					@JavascriptInterface
					public void get_sleep_data(){
						String userid =get_userid();
						HttpUtils http = new HttpUtils();
						String url = getParam.mainUrl+"?m=member&c=data_api&a=get_medical_sleep_history&userid="+userid;
						JSONObject param = new JSONObject();
						String post_recode = http.sendGet(url,param);
						lorretra_main.getObj().get_sleep_data_(post_recode);
					}

					@JavascriptInterface
					public void bind(){
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								Log.e("bind","========================================");
								// Order matters: step2 runs first, then the device is disconnected
								// and its cookie cleared.
								lorretra_main.getObj().step2();
								lorretra_main.getObj().disconnectDevice();
								lorretra_main.getObj().clear_cookie();
							}
						});
					}
					@JavascriptInterface
					public void reconnect(){
						mHandler2.post(new Runnable() {
							@Override
							public void run() {

								lorretra_main.getObj().disconnectDevice();
								// The current connection is dropped before a new scan starts.
								lorretra_main.getObj().scanDevice();
							}
						});
					}
					@JavascriptInterface
					public void setting_bind2(){
						mHandler2.post(new Runnable() {
							@Override
							public void run() {
								Log.e("setting_bind2","========================================");
								// The dialog is built on the posted Runnable because it needs a
								// thread with a looper that can show views.
								final AlertDialog alerts = new AlertDialog.Builder(MainActivity).create();
								alerts.setTitle("解绑设备");
								alerts.setMessage("是否要解绑设备？");
								alerts.setButton(DialogInterface.BUTTON_NEGATIVE, "暂时不", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id) {
										alerts.hide();
									}
								});
								// Confirming disconnects and clears the cookie like bind does, but
								// without calling step2 first.
								alerts.setButton(DialogInterface.BUTTON_POSITIVE, "现在", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id) {
										lorretra_main.getObj().disconnectDevice();
										lorretra_main.getObj().clear_cookie();
										alerts.hide();
									}
								});
								alerts.show();
							}
						});
					}
				} ,"jstojava2");




		box.setWebChromeClient(  new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// At 100 percent the scroll bars disabled in init come back. The progress bar is
				// shown or hidden only when haveprogressBar is true.
				if (progress == 100) {
					box.setHorizontalScrollBarEnabled(true);
					box.setVerticalScrollBarEnabled(true);
					if(haveprogressBar ){progressBar.setVisibility(View.GONE);}
				} else {
					if(haveprogressBar){
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(progress);
					}
				}
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
														   GeolocationPermissions.Callback callback) {
				// Location is allowed only when global.is_own_page accepts the origin, and the
				// decision is not retained, so the prompt is resolved again on the next request.
				callback.invoke(origin, global.is_own_page(origin), false);//只允许本应用自己的页面定位
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});


		box.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are handed to whatever app handles ACTION_VIEW for the URL. go then
				// reloads the stored url in this view.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MainActivity.startActivity(intent);
				go();
			}
		});


		box.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				view.stopLoading();
				view.clearView();
				if(haveprogressBar){
					progressBar.setVisibility(View.GONE);
				}
				String murl = "";
				// A non-empty nowurl_ takes priority over url as the address to retry.
				if (nowurl_ !=""){
					murl=nowurl_;
				}else{
					murl=url;
				}
				try {
					murl = URLEncoder.encode(murl, "utf8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The bundled error page receives the address to retry in its url parameter.
				box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url="+murl);
			}



			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){

				Log.e("murl==",url);

				try{
				// Any exception here, for example when main has no timers yet, is ignored so
				// navigation still goes ahead.
				lorretra_main.getObj().timers.cancel();}
				catch(Exception ex){
				}
				// The fit-sport page opens in its own webview_box_lbs activity instead of this
				// view.
				if(url.indexOf("plan/fit_sport_.html")>=0){
					G.set_cookie("avatar_filename","0");
					Intent intent = new Intent(MainActivity.getApplicationContext(), webview_box_lbs.class);
					Bundle bundle = new Bundle();

					bundle.putString("url", url);
					bundle.putString("toobar", "false");
					intent.putExtras(bundle);
					MainActivity.startActivity(intent);
				}else{
					go(url);
				}

				// Always returns true, so the WebView never loads the URL itself. The load happens
				// only through go(url) or the new activity, which ensures set_bridge runs first.
				return true;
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
	public String get_userid(){
		SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(MainActivity);
		SQLiteDatabase db = ordersDBHelper.getWritableDatabase();
		// "limit 1" means the loop reads at most one row. The method returns an empty string when
		// the member table is empty.
		Cursor cursor = db.rawQuery("select * from member limit 1;",null);
		String userid="";
		Log.e("cursor.getCount",String.valueOf(cursor.getCount()));
		if (cursor.getCount()>0){
			while (cursor.moveToNext()) {
				userid = cursor.getString(cursor.getColumnIndex("userid"));
			}
		}
		// The cursor is closed, but the helper's database is left open.
		cursor.close();
		return userid;
		
	}
}
