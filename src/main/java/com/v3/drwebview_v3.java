/*
 * Wraps an Android WebView: it configures the view, exposes a JavaScript object named jstojava2
 * whose methods let pages navigate, copy, share, open other activities and trigger wristband
 * actions through ConnectActivity.getObj(), and sends some URLs to separate activities instead of
 * loading them. Bridge methods that touch views or dialogs post their work to mHandler2, which is
 * bound to the thread that built this object. The others run directly on the WebView's JavaScript
 * bridge thread, and this includes the blocking HTTP fetches. Every load goes through
 * global.set_bridge before the page loads, both in go() and in shouldOverrideUrlLoading. A failed
 * load shows a bundled error page that carries the URL to return to.
 */
package com.v3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.Teltetec.webview_box_lbs;
import com.htsmart.wristband.performer.IDevicePerformer;
import com.lorretra.sdk.Watch;
import com.lorretra.sdk.callback.BleCallback;
import com.lorretra.sdktest.lorretra_main;
import com.lorretra.setting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import libs.HttpUtils;
import libs.SQLiteOpenHelper;
import libs.getParam;
import libs.global;

import org.json.JSONException;
import org.json.JSONObject;

public class drwebview_v3 {

	
	/**
	 * Static, so one value is shared by every instance; onReceivedError prefers it over url when
	 * building the error page's return link.
	 */
	public static String nowurl_="";
	public WebView box;
	public String url;
	public FrameLayout frameLayout;
	private ProgressBar progressBar;
	
	public Context MainActivity;
	private Handler uiHandler;
	private drwebview_v3 self;
	private global G;
	
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so work posted here
	 * runs there instead of on the JavaScript bridge thread.
	 */
	private Handler mHandler2 = new Handler();
	/**
	 * Guards every progressBar access; while it is false, progress updates only change scroll bars
	 * and call Check_connect.
	 */
	private boolean haveprogressBar=false;
	
	 /**
	  * Holds whatever string the page passes to mysetgoback; mycleargoback resets it to empty.
	  */
	 public String mysetgoback_function="";
	
	 public drwebview_v3(WebView mWebView,Context context,IDevicePerformer mDevicePerformer_,Handler uiHandler_) {
		 MainActivity=context;
		 G=new global(MainActivity);
		 uiHandler=uiHandler_;
		 self=this;
		 // box must be assigned before init(), because init configures it and installs the bridge
		 // on it.
		 box=mWebView;
		 init();
		 mDevicePerformer=mDevicePerformer_;
	 }
	   
	 public void go() {
 		// The bridge is attached for the URL before loadUrl so the new page can reach jstojava2;
 		// url must already be set through seturl.
 		global.set_bridge(box, bridge, "jstojava2", url);
 		box.loadUrl(url);
 	}
	 public void go(String url_) {
	    	 global.set_bridge(box, bridge, "jstojava2", url_);
	    	 box.loadUrl(url_);
	    }
	    
	 public void seturl(String url_) {
 		url=url_;
 	}
	
	
	/**
	 * Last string passed in by textbox, copy or share.
	 */
	public String str;
	
	/**
	 * Returns false without touching the clipboard when the text is empty, and true after setting
	 * it; a null argument throws NullPointerException.
	 */
	public boolean copy_str(String copy_str) {
		boolean r=false;
		 if(!copy_str.equals("")) {
	        // 得到剪贴板管理器
	        ClipboardManager cmb = (ClipboardManager) MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
	        cmb.setText(copy_str );
	        r=true;
		 }
	        return r;
	}
	
	
	
	public void run_heart_rate_(String i) {
		// Matches any string containing "true" after trimming, e.g. " true " or "untrue", so it is
		// looser than the bridge's run_heart_rate switch.
		if(i.trim().indexOf("true") >= 0) {
			
			watch.setHeartRateTestOnOff(true, mBleCallback);
		}else {
			
			watch.setHeartRateTestOnOff(false, mBleCallback);
		}
		
	}
	
	
    	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    	public void init() {
    		// JavaScript must be on for pages to call the jstojava2 object added below.
    		box.getSettings().setJavaScriptEnabled(true);
    		box.getSettings().setPluginState(WebSettings.PluginState.ON); // 启用或禁用插件的全局状态。 
    		
    		box.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    		box.getSettings().setDomStorageEnabled(true);
    		box.getSettings().setDatabaseEnabled(true); 
	  		box.getSettings().setAppCacheEnabled(true); 
    		box.getSettings().setSupportMultipleWindows(true);

    		
			box.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			box.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
			box.getSettings().setDefaultTextEncodingName("utf-8");
			box.getSettings().setSupportZoom(false); // 是否支持缩放
			box.getSettings().setBuiltInZoomControls(true);

			box.getSettings().setUseWideViewPort(true);
			box.getSettings().setTextSize(WebSettings.TextSize.NORMAL); 
			box.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
			box.getSettings().setGeolocationEnabled(true);


			// Scroll bars stay hidden until onProgressChanged reaches 100.
			box.setHorizontalScrollBarEnabled(false);
			box.setVerticalScrollBarEnabled(false);

		
			// ===========================加入跟原生js交互=============================
    		box.addJavascriptInterface(bridge=new Object(){
		
				//======================================
				//以下为JS调用JAVA的接口
				//======================================

				@JavascriptInterface
				public void gourl(String url_) {
					// The posted runnable reads self.url when it runs, not when it is posted, so
					// two quick gourl calls both load the later URL.
					self.url=url_;
					mHandler2 .post(new Runnable() {
						public void run() { 
								seturl(self.url);
								go();
							} 
					});
				}
				@JavascriptInterface
				public void gourl2(String url_) {
					//打开窗口
					Intent setIntent = new Intent(MainActivity.getApplicationContext(),webview_box.class);
					Bundle bundle=new Bundle();
					bundle.putString("url", url_);
					bundle.putString("toobar", "false");
					setIntent.putExtras(bundle);
					MainActivity.startActivity(setIntent);
					
				}
				
				@JavascriptInterface
				public void goback() {
					mHandler2 .post(new Runnable() {
						public void run() {
							// Back navigation is delegated to ConnectActivity's current instance,
							// on the handler thread.
							ConnectActivity.getObj().goback();
						} 
					});
					
				}
				
				@JavascriptInterface
				public void reload() {
					mHandler2.post(new Runnable() {
						public void run() {
							self.box.reload();
						} 
					});
					
				}
				
				@JavascriptInterface
				public void mysetgoback(String str_) {
					mysetgoback_function=str_;
				}
				
				@JavascriptInterface
				public void mycleargoback() {
					mysetgoback_function="";
				}
				
				@JavascriptInterface
				public void textbox(final String str_) {
					self.str=str_;
					mHandler2.post(new Runnable() {
						public void run() {
							// The toast is shown through the handler because Toast needs a thread
							// with a looper; str_ is final so the runnable can capture it.
							Toast.makeText(MainActivity.getApplicationContext(), str_, Toast.LENGTH_LONG).show();
						} 
					});
				}
				
				
				@JavascriptInterface
				public void copy(final String str_) {
					self.str=str_;
					mHandler2.post(new Runnable() {
						public void run() {
					    	// Shows a success toast only when copy_str returned true, i.e. the
					    	// text was non-empty.
					    	if(self.copy_str(str_)==true) {
					    		Toast.makeText(MainActivity.getApplicationContext(), "✔复制成功", Toast.LENGTH_LONG).show(); 
					    	}else {
					    		Toast.makeText(MainActivity.getApplicationContext(), "×复制错误", Toast.LENGTH_LONG).show(); 
					    	}
						}
					});
				}
				
				@JavascriptInterface
				public boolean copy(String str_,int i) {
				  	// Synchronous overload that returns the result to the page instead of showing
				  	// a toast; the int argument is not read.
				  	return (self.copy_str(str_));
				} 
				
				@JavascriptInterface
				public void share(final String str_) {
						self.str=str_.toString();
						mHandler2.post(new Runnable() {
							public void run() {
									try {  
									
										// All five keys must be present: getString throws
										// JSONException on a missing key, which shows the failure
										// toast and skips sharing.
										jsonstr=new JSONObject(str_);
										String url=jsonstr.getString("url");
										String title=jsonstr.getString("title");
										String content=jsonstr.getString("content");
										String auth=jsonstr.getString("auth"); 
										String image=jsonstr.getString("image"); 
										
										// The auth text is appended straight after content with no
										// separator, e.g. content "Hi" and auth "Tom" give
										// "HiTom".
										content+=(auth.trim()=="")?"":auth;
										OnekeyShare oks=new OnekeyShare();
										oks.setTitle(title);
										oks.setText(content);
										oks.setUrl(url);
										oks.show(MainActivity);
									}catch (JSONException e) {  
											Toast.makeText(MainActivity.getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show(); 
									} 
								} 
						});
					}
				
			    @JavascriptInterface
				public void goY(String ac) {
					getParam P=new getParam();
					// set_goY builds the Intent for the action code; when it returns null nothing
					// is started and this view does not go back.
					Intent intent=P.set_goY(ac, MainActivity);
					if(intent!=null) {
						 MainActivity.startActivity(intent);	
						 ConnectActivity.getObj().goback();
					}
				}
				

			    @JavascriptInterface
				public void sync_data(String qiang) { 
					// The argument is not read; passing any value selects sync_data(true), and the
					// no-argument overload selects false.
					ConnectActivity.getObj().sync_data(true);
				}
				
			    @JavascriptInterface
				public void sync_data() { 
					ConnectActivity.getObj().sync_data(false);
				}
			    
			    @JavascriptInterface
			    public void alarmClocks() {
			    	ConnectActivity.getObj().alarmClocks();
			    }
			    
			    @JavascriptInterface
			    public void notification() {
			    	ConnectActivity.getObj().notification();
			    }
			    
			    @JavascriptInterface
			    public void find_wristband() {
			    	ConnectActivity.getObj().find_wristband();
			    }
			    @JavascriptInterface
			    public void camera_control() {
			    	ConnectActivity.getObj().camera_control();
			    }
			    @JavascriptInterface
				public void run_heart_rate(String i) {
					// Only the exact strings "true" and "false" act; any other value is ignored,
					// and null throws NullPointerException from the string switch.
					switch (i) {
					case "true":
			    	ConnectActivity.getObj().run_heart_rate();
			    	
						break;
					case "false":
						ConnectActivity.getObj().stop_heart_rate();
						break; 
					default:
						break;
					}
				}
			    @JavascriptInterface
			    public void run_bp() {
			    	ConnectActivity.getObj().run_bp();
			    }

			    @JavascriptInterface
			    public void stop_bp() {
			    	ConnectActivity.getObj().stop_bp();
			    }

			    @JavascriptInterface
			    public void gorun() {
			    	mHandler2.post(new Runnable() {
						public void run() {
							// Resets the avatar_filename cookie before opening the sport page, the
							// same steps shouldOverrideUrlLoading takes for plan/fit_sport_.html
							// links.
							G.set_cookie("avatar_filename", "0");
							Intent setIntent = new Intent(MainActivity.getApplicationContext(),webview_box_lbs.class);
							Bundle bundle=new Bundle();
							bundle.putString("url", getParam.mainUrl+"plan/fit_sport_.html");
							bundle.putString("toobar", "false");
							setIntent.putExtras(bundle);
							MainActivity.startActivity(setIntent);
						}
					});
			    	
			    }
			    
			    @JavascriptInterface
			    public void gosetting() {
					Intent setIntent = new Intent(MainActivity.getApplicationContext(),setting.class);
					MainActivity.startActivity(setIntent);
			    }
			    
			    @JavascriptInterface
			    public void get_heart_rate_data() {
			    	// get_userid queries SQLite and sendGet performs the request on the calling
			    	// bridge thread, so the page's call blocks until the response arrives.
			    	String userid=get_userid();
		     		HttpUtils httputils=new HttpUtils();
		        	// Each data fetch appends the stored user id and device_name=v3, and passes
		        	// the raw response to get_heart_rate_data_.
		        	String post_recode=httputils.sendGet(getParam.mainUrl+"?m=member&c=data_api&a=get_medical_bpm_history&userid="+userid+"&device_name=v3",new JSONObject());
		        	ConnectActivity.getObj().get_heart_rate_data_(post_recode);
			    }
			    

			    @JavascriptInterface
			    public void get_bp_data() {
			    	String userid=get_userid();
		     		HttpUtils httputils=new HttpUtils();
		        	String post_recode=httputils.sendGet(getParam.mainUrl+"?m=member&c=data_api&a=get_medical_mmhg_history&userid="+userid+"&device_name=v3",new JSONObject());
		        	ConnectActivity.getObj().get_heart_rate_data_(post_recode);
			    }

			    @JavascriptInterface
			    public void get_bo_data() {
			    	String userid=get_userid();
			    	Log.e("______", getParam.mainUrl+"?m=member&c=data_api&a=get_medical_spot_history&userid="+userid);
		     		HttpUtils httputils=new HttpUtils();
		        	String post_recode=httputils.sendGet(getParam.mainUrl+"?m=member&c=data_api&a=get_medical_spot_history&userid="+userid+"&device_name=v3",new JSONObject());
		        	ConnectActivity.getObj().get_heart_rate_data_(post_recode);
			    }
			    
			    @JavascriptInterface
			    public void get_sleep_data() {
			    	String userid=get_userid();
		     		HttpUtils httputils=new HttpUtils();
		        	String post_recode=httputils.sendGet(getParam.mainUrl+"?m=member&c=data_api&a=get_medical_sleep_history&userid="+userid+"&device_name=v3",new JSONObject());
		        	ConnectActivity.getObj().get_heart_rate_data_(post_recode);
			    }
			    
			    @JavascriptInterface
			    public void reconnect() { 
						mHandler2.post(new Runnable() {
							public void run() {
								ConnectActivity.getObj().reconnect();
							} 
						});
			    }
			    
			    @JavascriptInterface
				public void manual_upload(String ac,String data) throws Exception {
					// Invalid JSON in data, or a missing key for the chosen type, throws before
					// any message is sent.
					JSONObject da = new JSONObject(data); 
					
					JSONObject j=new JSONObject();
        			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        			SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        			// Both timestamps come from one clock reading format each; a reading at
        			// midnight could in rare cases split across days because currentTimeMillis is
        			// called twice.
        			j.put("addTime", df.format(System.currentTimeMillis()));
        			j.put("addDate", dfs.format(System.currentTimeMillis()));
        			j.put("device_name", "manual");
					// For ac "bp" with data {"bpHp":"120","bpLp":"80"}, j ends as addTime,
					// addDate, device_name "manual", bpHp "120", bpLp "80"; an unknown ac sends
					// only the three common fields.
					switch (ac) {
					case "hr":
						j.put("hrRate", da.getString("hrRate"));
						break; 
					case "bp":
						j.put("bpHp", String.valueOf(da.getString("bpHp")));
						j.put("bpLp", String.valueOf(da.getString("bpLp")));
						break; 
					case "tp":
						j.put("tnum", da.getString("tnum"));
						break;

					default:
						break;
					}

                	// Message what 9 carries the JSON text to ConnectActivity's uiHandler, which
                	// does the upload or storage.
                	ConnectActivity.getObj().uiHandler.sendMessage(ConnectActivity.getObj().uiHandler.obtainMessage(9, j.toString()));
				}
			    
			    @JavascriptInterface
			    public void bind() { 
					mHandler2.post(new Runnable() {
						public void run() {
					    	// Disconnects at once with no confirmation, unlike setting_bind2.
					    	ConnectActivity.getObj().disconnectDevice();
						} 
					});
			    }
		
				@JavascriptInterface
				public void setting_bind2() { 
					mHandler2.post(new Runnable() {
						public void run() {
							Log.e("setting_bind2", "========================================");
							final AlertDialog alerts= new AlertDialog.Builder(MainActivity).create();
							alerts.setTitle("解绑设备");
							alerts.setMessage("是否要解绑设备？");
							alerts.setButton(AlertDialog.BUTTON_NEGATIVE ,"暂时不", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									alerts.hide();
								}});
							// Only the positive button disconnects; the negative button just hides
							// the dialog.
							alerts.setButton(AlertDialog.BUTTON_POSITIVE,"现在", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ConnectActivity.getObj().disconnectDevice();
					            	alerts.hide();
								}});
							alerts.show();
							
						}
					});
				}
				
			}, "jstojava2");
    		
    		box.setWebChromeClient(new WebChromeClient() {
    			@Override
    		    public void onProgressChanged(WebView view, int newProgress) { 
    		        // 加载完毕进度条消失
    		        if (newProgress == 100) {
    		        		// Reaching 100 re-enables the scroll bars that init turned off and
    		        		// asks ConnectActivity to check the device connection.
    		        		box.setHorizontalScrollBarEnabled(true);
							box.setVerticalScrollBarEnabled(true);
    		            	if(haveprogressBar==true) {
			            			progressBar.setVisibility(WebView.GONE);
    		            	} 
    		                ConnectActivity.getObj().Check_connect();
    		            
    		        }else if(haveprogressBar==true) {
    		        		//进度条开启
    		        		progressBar.setVisibility(WebView.VISIBLE);
			                progressBar.setProgress(newProgress);
    		        }
    		    }
    		    
    		    @Override
    		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Permission is granted only when global.is_own_page(origin) returns true; the
                    // false third argument tells WebView not to remember the decision, so the
                    // check runs on each request.
                    callback.invoke(origin, global.is_own_page(origin), false);//只允许本应用自己的页面定位
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }
    		});     
    		
		// 监听下载动作，实现app下载功能
		box.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The download URL is handed to whichever app handles ACTION_VIEW, then go()
				// reloads the current url so the view is not left on the download link.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MainActivity.startActivity(intent);
				go();
			}
		});
    		
	  	box.setWebViewClient(new WebViewClient() {

	  			//加载出错时停止加载并显示错误页
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Loading stops and the view is cleared first so the failed page does not show
					// under the error page.
					view.stopLoading();
					view.clearView();
					if(haveprogressBar==true) {
						progressBar.setVisibility(WebView.GONE);
					}

					// Prefers nowurl_ over the last url set through seturl as the page to return
					// to.
					String backurl=(nowurl_!="")?nowurl_:url;
					try {
						backurl = URLEncoder.encode(backurl,"utf8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					box.loadUrl("file:///android_asset/templates/error/404.html?notarget=1&url="+backurl);

				}

				//=======================返回 true 表示已在新窗口中打开，不在当前页加载

	  			@Override
	  			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
					// Stays false unless the URL is sent to another activity, in which case
					// returning true stops this WebView from loading it.
					boolean r=false;
					Log.e("murl==",url);
					// Any URL containing "medical/" opens in a webview_box activity, with the
					// toolbar extra left unset.
					if(url.contains("medical/")){

						Intent setIntent = new Intent(MainActivity.getApplicationContext(),webview_box.class);
						Bundle bundle=new Bundle();
						bundle.putString("url", url);
						setIntent.putExtras(bundle);
						MainActivity.startActivity(setIntent);
						if (url.endsWith("&_blank")) {
						}
						r=true;
					}else if(url.indexOf("plan/fit_sport_.html") >= 0) {
						
						G.set_cookie("avatar_filename", "0");
						
						Intent setIntent = new Intent(MainActivity.getApplicationContext(),webview_box_lbs.class);
						Bundle bundle=new Bundle();
						bundle.putString("url", url);
						bundle.putString("toobar", "false");
						setIntent.putExtras(bundle);
						MainActivity.startActivity(setIntent);
						r=true;
					}
					// For URLs that load here, the bridge is set for the new URL before the
					// WebView navigates.
					if(!r) global.set_bridge(box, bridge, "jstojava2", url);//在本页加载：别的网站的页面不能调用 jstojava2
					return r;
				}

				//加载网页前激活程序
				@Override
				public void onPageStarted(WebView view, String url,Bitmap favicon) {
					// Both page callbacks only call the superclass.
					super.onPageStarted(view, url, favicon); 
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

			});


    	}
	 
	 private IDevicePerformer mDevicePerformer;
	 public Watch watch; 
	 public BleCallback mBleCallback;
	 public JSONObject jsonstr;
	 /**
	  * The same object is given to addJavascriptInterface and to every global.set_bridge call, so
	  * it must be assigned in init before go() runs.
	  */
	 private Object bridge;//页面调用的原生接口 jstojava2
	   public String get_userid() {
	    	// Reads the first row of the member table; getWritableDatabase may create or upgrade
	    	// the database on first use.
	    	SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(MainActivity);
	        //查询数据
	        Cursor cursor = ordersDBHelper.getWritableDatabase().rawQuery("select * from member limit 1;", null); 
	        // Returned unchanged when the table is empty, so the fetch URLs then carry an empty
	        // userid.
	        String userid="";
	        Log.e("cursor.getCount", String.valueOf(cursor.getCount()));
	        //如果数据存在则read
	        if(cursor.getCount() > 0){
	            // With limit 1 the loop runs at most once, so userid is that row's value.
	            while (cursor.moveToNext()) {
	            		userid = cursor.getString(cursor.getColumnIndex("userid"));
	            }
	           
	        }
	        // The cursor is closed before returning; getString can throw if the column is missing,
	        // and then close is skipped.
	        cursor.close();
	        return userid;
	    }
	    
	}
