/*
 * Stand-in for the v3 band (a device) and for how its SDK hands out a device performer
 * (com.htsmart.wristband): a plain IDevicePerformer over Android's BluetoothAdapter. It connects to a
 * bonded device while the adapter is on; what the band holds is read, at every request, from the
 * readings file <app files dir>/v3_band.json (Context.getFilesDir()), which a run or a test writes:
 *   {"readings":[{"addTime":"2026-12-17 08:00:00","hrRate":"72"}, ...],   synced by syncData
 *    "alarms":[{"time":"07:30","repeat":"1111100","enable":true}, ...],     read by readAlarms
 *    "heart_rate":{"hrRate":"75"}, "bp":{"bpHp":"118","bpLp":"78"}}         results of startMeasure
 * A missing file is an empty band. Every answer is posted to the main looper; a measurement answers
 * MEASURE_MS after it starts unless stopped first.
 */
package com.htsmart.wristband.performer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BandPerformer implements IDevicePerformer {
    public static final String READINGS_FILE = "v3_band.json";
    public static final long MEASURE_MS = 3000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String address = "";
    private Runnable measuring;

    public BandPerformer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void connect(final String want, final PerformerCallback callback) {
        main.post(new Runnable() {
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    callback.onFailure("bluetooth off");
                    return;
                }
                try {
                    Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                    for (BluetoothDevice device : bonded == null ? new HashSet<BluetoothDevice>() : bonded) {
                        if (want == null || want.isEmpty() || device.getAddress().equalsIgnoreCase(want)) {
                            address = device.getAddress();
                            callback.onSuccess(address);
                            return;
                        }
                    }
                } catch (SecurityException e) {
                    callback.onFailure(e.getMessage());
                    return;
                }
                callback.onFailure("band not bonded");
            }
        });
    }

    public void disconnect(PerformerCallback callback) {
        address = "";
        stop();
        answer(callback, true, "");
    }

    public boolean isConnected() {
        return !address.isEmpty();
    }

    public void syncData(PerformerCallback callback) {
        answer(callback, isConnected(), list("readings"));
    }

    public void readAlarms(PerformerCallback callback) {
        answer(callback, isConnected(), list("alarms"));
    }

    public void openNotification(PerformerCallback callback) {
        answer(callback, isConnected(), "");
    }

    public void findBand(PerformerCallback callback) {
        answer(callback, isConnected(), "");
    }

    public void openCamera(PerformerCallback callback) {
        answer(callback, isConnected(), "");
    }

    public void startMeasure(final int type, final PerformerCallback callback) {
        if (!isConnected()) {
            answer(callback, false, "");
            return;
        }
        stop();
        measuring = new Runnable() {
            public void run() {
                measuring = null;
                JSONObject result = band().optJSONObject(type == MEASURE_BP ? "bp" : "heart_rate");
                try {
                    result = new JSONObject(result == null ? "{}" : result.toString());
                    result.put("addTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                } catch (Exception e) {
                }
                callback.onSuccess(result.toString());
            }
        };
        main.postDelayed(measuring, MEASURE_MS);
    }

    public void stopMeasure(int type, PerformerCallback callback) {
        stop();
        answer(callback, isConnected(), "");
    }

    private void stop() {
        if (measuring != null) {
            main.removeCallbacks(measuring);
            measuring = null;
        }
    }

    private void answer(final PerformerCallback callback, final boolean ok, final String data) {
        main.post(new Runnable() {
            public void run() {
                if (ok) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure("band not connected");
                }
            }
        });
    }

    private String list(String key) {
        JSONArray a = band().optJSONArray(key);
        return a == null ? "[]" : a.toString();
    }

    //读数文件，没有或读不了时是空手环
    private JSONObject band() {
        File file = new File(context.getFilesDir(), READINGS_FILE);
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            in.close();
            return new JSONObject(new String(bytes, "utf-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
