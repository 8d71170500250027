/*
 * Connects the v3 band to a local web page. drwebview_v3 loads v3/index.html and calls the public
 * methods here. Each method starts an operation on the BandPerformer with a callback, and every
 * callback posts a numbered message to uiHandler. uiHandler runs on the main thread and turns each
 * message into a JavaScript call on the page. Readings are also uploaded in the background. Two
 * cookies, the band address and the time of the newest synced reading, persist between runs. They
 * are read by Check_connect, reconnect, sync_data and uploading, and are written by connect,
 * sync_data and disconnectDevice.
 */
package com.v3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.TangJian.TelteTec.R;
import com.htsmart.wristband.performer.BandPerformer;
import com.htsmart.wristband.performer.IDevicePerformer;
import com.htsmart.wristband.performer.PerformerCallback;

import libs.HttpUtils;
import libs.getParam;
import libs.global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * v3 手环：页面 v3/index.html 由 drwebview_v3 (jstojava2) 调用这里，手环的应答都经 uiHandler 回到页面；
 * 读数上传到站点 measure 接口 (equipment v3)，绑定的手环地址存在 cookie v3_band_mac。
 */
public class ConnectActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "ConnectActivity";
    public static final String BAND_MAC = "v3_band_mac";      //绑定的手环地址
    public static final String SYNC_TIME = "v3_sync_time";    //已同步到的读数时间

    /**
     * Null until the first onCreate; after that it holds the newest instance, which getObj
     * returns.
     */
    private static ConnectActivity Connect_obj;

    private global G;
    public drwebview_v3 dw;
    private IDevicePerformer mDevicePerformer;
    private String userid;

    public static ConnectActivity getObj() {
        return Connect_obj;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getObj() returns the most recently created screen; the bridge calls it.
        Connect_obj = this;
        // G reads and writes the SharedPreferences cookies that hold the band address and the sync
        // mark.
        G = new global(this);
        // 设置默认设备驱动
        G.set_cookie("default_driver", "v3");
        setContentView(R.layout.activity_webview_box);
        findViewById(R.id.topbar_back).setOnClickListener(this);

        // Read once from the local member table; it is "" when no member is stored. It is used in
        // the page URL and in every upload.
        userid = G.get_userid();
        mDevicePerformer = new BandPerformer(this);
        // dw must exist before any uiHandler message is handled, because every case except 7 calls
        // dw.go.
        dw = new drwebview_v3(findViewById(R.id.WebView), this, mDevicePerformer, uiHandler);
        dw.go("file:///android_asset/v3/index.html?userid=" + userid);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_back) {
            goback();
        }
    }

    public void goback() {
        this.finish();
    }

    /**
     * Called whenever the page finishes loading: a connected band is reported as linked, a stored
     * band is connected, and with none stored the page is told "nobind".
     */
    public void Check_connect() {
        if (mDevicePerformer.isConnected()) {
            uiHandler.sendMessage(uiHandler.obtainMessage(4, "success"));
        } else if (!G.get_cookie(BAND_MAC).equals("")) {
            connect(G.get_cookie(BAND_MAC));
        } else {
            uiHandler.sendMessage(uiHandler.obtainMessage(4, "nobind"));
        }
    }

    /**
     * Connects the stored band again; with none stored, the first bonded band is connected and bound.
     */
    public void reconnect() {
        connect(G.get_cookie(BAND_MAC));
    }

    private void connect(String mac) {
        // The page switches to its linking state before the connect attempt starts, and a later
        // "success" or "fail" replaces it.
        uiHandler.sendMessage(uiHandler.obtainMessage(4, "linking"));
        mDevicePerformer.connect(mac, new PerformerCallback() {
            @Override
            public void onSuccess(String address) {
                // The address the performer reports is stored, so the next Check_connect
                // reconnects that band.
                G.set_cookie(BAND_MAC, address);
                uiHandler.sendMessage(uiHandler.obtainMessage(4, "success"));
            }

            @Override
            public void onFailure(String reason) {
                Log.e(TAG, "connect: " + reason);
                uiHandler.sendMessage(uiHandler.obtainMessage(4, "fail"));
            }
        });
    }

    /**
     * 解绑：断开手环，清除绑定地址，页面显示未绑定
     */
    public void disconnectDevice() {
        mDevicePerformer.disconnect(new PerformerCallback() {
            @Override
            public void onSuccess(String data) {
                // Both marks are cleared, so after binding another band the first sync treats
                // every reading as new.
                G.set_cookie(BAND_MAC, "");
                G.set_cookie(SYNC_TIME, "");
                uiHandler.sendMessage(uiHandler.obtainMessage(4, "nobind"));
            }

            @Override
            public void onFailure(String reason) {
                uiHandler.sendMessage(uiHandler.obtainMessage(2, reason));
            }
        });
    }

    /**
     * Each reading newer than the last synced one goes to the page and the site; qiang (forced)
     * sends every reading the band holds again.
     */
    public void sync_data(final boolean qiang) {
        mDevicePerformer.syncData(new PerformerCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray readings = new JSONArray(data);
                    // Readings are sent only if their time sorts after this cutoff. Forcing uses
                    // "", which passes any non-empty addTime. A reading without addTime gives ""
                    // and is never sent.
                    String synced = qiang ? "" : G.get_cookie(SYNC_TIME);
                    // The highest time always starts from the stored mark, even when forced, so
                    // the mark never moves backward.
                    String last = G.get_cookie(SYNC_TIME);
                    for (int i = 0; i < readings.length(); i++) {
                        String time = readings.getJSONObject(i).optString("addTime");
                        // Times compare as strings, so this only works for a fixed-width format
                        // such as yyyy-MM-dd HH:mm:ss. Example: stored mark B and readings A and C
                        // give one message, for C, and the mark moves to C.
                        if (time.compareTo(synced) > 0) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(1, readings.getJSONObject(i).toString()));
                        }
                        if (time.compareTo(last) > 0) {
                            last = time;
                        }
                    }
                    G.set_cookie(SYNC_TIME, last);
                    // Messages are handled in order, so the page sees every data_back call before
                    // the sync-finished status.
                    uiHandler.sendMessage(uiHandler.obtainMessage(6, ""));
                } catch (JSONException e) {
                    // Unparsable data is reported through message 2, like a failed band call.
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, e.getMessage()));
                }
            }

            @Override
            public void onFailure(String reason) {
                uiHandler.sendMessage(uiHandler.obtainMessage(2, reason));
            }
        });
    }

    public void alarmClocks() {
        // No ac is given, so the raw alarm data reaches the page's alarm_back.
        mDevicePerformer.readAlarms(answer(11, null));
    }

    public void notification() {
        // command passes the method's own name, which the page receives through cmd_back once the
        // band confirms.
        mDevicePerformer.openNotification(command("notification"));
    }

    public void find_wristband() {
        mDevicePerformer.findBand(command("find_wristband"));
    }

    public void camera_control() {
        mDevicePerformer.openCamera(command("camera_control"));
    }

    public void run_heart_rate() {
        // Measurement results use the shared measure callback, so they are uploaded and shown just
        // like synced readings.
        mDevicePerformer.startMeasure(IDevicePerformer.MEASURE_HEART_RATE, measure);
    }

    public void stop_heart_rate() {
        mDevicePerformer.stopMeasure(IDevicePerformer.MEASURE_HEART_RATE, command("stop_heart_rate"));
    }

    public void run_bp() {
        mDevicePerformer.startMeasure(IDevicePerformer.MEASURE_BP, measure);
    }

    public void stop_bp() {
        mDevicePerformer.stopMeasure(IDevicePerformer.MEASURE_BP, command("stop_bp"));
    }

    //站点的历史数据（心率、血压、血氧、睡眠）交给页面
    public void get_heart_rate_data_(String post_recode) {
        // The site's reply text reaches get_heart_rate_data_back unchanged.
        uiHandler.sendMessage(uiHandler.obtainMessage(10, post_recode));
    }

    //测量结果同读数一样上传并显示
    private PerformerCallback measure = answer(1, null);

    //手环执行了命令时告诉页面 cmd_back(命令)
    private PerformerCallback command(String ac) {
        return answer(12, ac);
    }

    //手环的应答以消息 what 交给页面（带 ac，没有 ac 时带应答内容），失败为消息 2
    private PerformerCallback answer(final int what, final String ac) {
        return new PerformerCallback() {
            @Override
            public void onSuccess(String data) {
                // With an ac the page gets that name; without one it gets the band's reply data.
                uiHandler.sendMessage(uiHandler.obtainMessage(what, ac == null ? data : ac));
            }

            @Override
            public void onFailure(String reason) {
                uiHandler.sendMessage(uiHandler.obtainMessage(2, reason));
            }
        };
    }

    /**
     * Builds the measure request: fixed equipment and device fields, the current bound address,
     * the reading as UTF-8 Base64 without line breaks, and the member id.
     */
    private void uploading(String data) {
        try {
            JSONObject d = new JSONObject();
            d.put("equipment", "v3");
            d.put("device_name", "v3");
            d.put("device_number", "1");
            d.put("device_mac", G.get_cookie(BAND_MAC));
            d.put("data", global.base64_encode(data));
            d.put("userid", userid);
            final String finalData = d.toString();
            // Network calls run off the main thread; the reply comes back as what=7.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String post_recode;
                    try {
                        // sendGet parses the JSON text and appends each field as a query
                        // parameter.
                        post_recode = new HttpUtils().sendGet(getParam.dataUploadUrl_measure, finalData);
                    } catch (JSONException e) {
                        // The same error shape as HttpUtils uses, so the log line looks alike for
                        // both kinds of failure.
                        post_recode = "{\"error\":\"-1\",\"msg\":\"" + e.getMessage() + "\"}";
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(7, post_recode));
                }
            }).start();
        } catch (JSONException e) {
            Log.e("error------", e.getMessage());
        }
    }

    /**
     * what codes: 1 a reading or measurement (uploaded and shown), 2 a failed band call, 4 a link
     * status string, 6 sync finished, 7 the site's upload reply, 9 a manual reading from the page,
     * 10 history from the site, 11 alarms, 12 a command the band carried out.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every page update goes through here on the main thread, because WebView calls must
            // run on that thread.
            switch (msg.what) {
                case 1:
                case 9:
                    uploading(msg.obj.toString());
                    // JSONObject.quote turns the reading into a JavaScript string literal; for
                    // example, {"a":1} becomes "{\"a\":1}".
                    dw.go("javascript:data_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    break;
                case 2:
                    Log.e(TAG, String.valueOf(msg.obj));
                    dw.go("javascript:link_fail();");
                    break;
                case 4:
                    // Any status other than the three known strings, including "fail", shows
                    // link_fail.
                    String rac = msg.obj.toString();
                    if (rac.equals("success")) {
                        dw.go("javascript:link_success();");
                    } else if (rac.equals("linking")) {
                        dw.go("javascript:link_on();");
                    } else if (rac.equals("nobind")) {
                        dw.go("javascript:status_box_show(4);");
                    } else {
                        dw.go("javascript:link_fail();");
                    }
                    break;
                case 6:
                    dw.go("javascript:status_box_show(2);");
                    break;
                case 7:
                    // The site's reply to an upload is only logged; the page is not told about it.
                    Log.e("post", msg.obj.toString());
                    break;
                case 10:
                    dw.go("javascript:get_heart_rate_data_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    break;
                case 11:
                    dw.go("javascript:alarm_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    break;
                case 12:
                    dw.go("javascript:cmd_back(" + JSONObject.quote(msg.obj.toString()) + ");");
                    break;
            }
        }
    };
}
