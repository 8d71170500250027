// Plain stand-in for the lorretra watch SDK (com.lorretra.sdk.Watch), a Bluetooth wristband that
// can't be had here. It works over Android's own BluetoothAdapter and has only the members the app
// calls. Every callback and listener is called on the main looper.
// - startScan reports each of the adapter's bonded devices (rssi -60) through onFilterLeScan and
//   ends with onScanEnd after the callback's scan time; stopScan ends the scan at once.
// - connect succeeds for a bonded device while the adapter is on, else onConnectFailure;
//   disconnect succeeds for the connected address. Every other call needs a connected watch, else
//   onFailure with a description.
// - A set call keeps what it sets and answers with it, as a JSONObject {"kind": ..., ...}.
// - Readings come from the readings file <app files dir>/lorretra_watch.json, which a run or a
//   test writes:
//     {"sport": {"current": {...}, "history": [{...}, ...]}, "heart_rate": {...},
//      "blood_pressure": {...}, "blood_oxygen": {...}, "sleep": {...}, "battery": {"current": {...}},
//      "events": [{"notify": "heart_rate", "data": {...}}, {"history": "sleep", "data": {...}},
//                 {"action": 2581}]}
//   Kinds: sport, sleep, heart_rate, blood_pressure, blood_oxygen, step_section, train (battery for
//   getBatteryInfo). get*Info(CURRENT_INFO) answers the kind's "current" through the callback;
//   HISTORY_INFO hands each "history" record to that kind's history listener. While connected the
//   watch reads the file every second and delivers each of its "events" once, taking them out of
//   the file: notify to the kind's notify listener, history to its history listener, action (with
//   its "data", if any) to the action listener. Readings are passed as JSONObjects with "kind" added.
package com.lorretra.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorretra.sdk.bean.Sedentary;
import com.lorretra.sdk.bean.User;
import com.lorretra.sdk.callback.BleActionListener;
import com.lorretra.sdk.callback.BleCallback;
import com.lorretra.sdk.callback.BleConnectCallback;
import com.lorretra.sdk.callback.BleHistoryListener;
import com.lorretra.sdk.callback.BleNotifyListener;
import com.lorretra.sdk.exception.BleException;
import com.lorretra.sdk.scan.TimeScanCallback;
import com.lorretra.sdk.type.CameraType;
import com.lorretra.sdk.type.FindType;
import com.lorretra.sdk.type.HourType;
import com.lorretra.sdk.type.InfoType;
import com.lorretra.sdk.type.MeasureType;
import com.lorretra.sdk.type.PhoneType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Watch {
    private static final int RSSI = -60;
    private static final long POLL_MS = 1000;
    private static Watch instance;

    private final Context app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleNotifyListener> notifyListeners = new HashMap<>();
    private final Map<String, BleHistoryListener> historyListeners = new HashMap<>();
    private final Map<String, JSONObject> kept = new HashMap<>();
    private BleActionListener actionListener;
    private TimeScanCallback scanning;
    private String connected;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (connected != null) {
                deliverEvents();
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    private Watch(Context app) {
        this.app = app;
    }

    /** One watch per application. */
    public static synchronized Watch getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new Watch(app);
        }
        return instance;
    }

    public void startScan(final TimeScanCallback callback) {
        if (scanning != null) {
            handler.removeCallbacksAndMessages(scanning);
        }
        scanning = callback;
        long now = SystemClock.uptimeMillis();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded =
                adapter != null && adapter.isEnabled() ? adapter.getBondedDevices() : null;
        if (bonded != null) {
            for (final BluetoothDevice device : bonded) {
                handler.postAtTime(() -> callback.onFilterLeScan(device, RSSI, new byte[0]),
                        callback, now);
            }
        }
        handler.postAtTime(() -> {
            scanning = null;
            callback.onScanEnd();
        }, callback, now + callback.getScanTime());
    }

    public void stopScan(final TimeScanCallback callback) {
        if (callback == null || callback != scanning) {
            return;
        }
        handler.removeCallbacksAndMessages(callback);
        scanning = null;
        handler.post(callback::onScanEnd);
    }

    public void connect(BluetoothDevice device, boolean autoConnect, final BleConnectCallback callback) {
        final String address = device.getAddress();
        if (bonded(address)) {
            connected = address;
            handler.removeCallbacks(poll);
            handler.postDelayed(poll, POLL_MS);
            handler.post(callback::onConnectSuccess);
        } else {
            handler.post(() -> callback.onConnectFailure(
                    new BleException("watch " + address + " is not reachable")));
        }
    }

    public void disconnect(String mac, BleCallback callback) {
        if (mac != null && mac.equals(connected)) {
            connected = null;
            handler.removeCallbacks(poll);
            answer(callback, mac);
        } else {
            fail(callback, "not connected to " + mac);
        }
    }

    public void setTimeToNew(BleCallback callback) {
        keep(callback, "time", "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    public void setSedentaryAlert(Sedentary sedentary, BleCallback callback) {
        keep(callback, "sedentary", "alert", sedentary.isAlertOnOff(), "disturb", sedentary.isDisturbOnOff(),
                "start", sedentary.getStartClock().getTime(), "end", sedentary.getEndClock().getTime());
    }

    public void setHeartRateTestOnOff(boolean on, BleCallback callback) {
        keep(callback, "heart_rate_test", "on", on);
    }

    public void setHourUnit(HourType type, BleCallback callback) {
        keep(callback, "hour_unit", "value", type.name());
    }

    public void setMeasureUnit(MeasureType type, BleCallback callback) {
        keep(callback, "measure_unit", "value", type.name());
    }

    public void setWristOnOff(boolean on, BleCallback callback) {
        keep(callback, "wrist", "on", on);
    }

    public void setDeviceLight(int level, BleCallback callback) {
        keep(callback, "light", "level", level);
    }

    public void setUserInfo(User user, BleCallback callback) {
        keep(callback, "user", "height", user.getHeight(), "weight", user.getWeight());
    }

    public void setCameraNotify(CameraType type, BleCallback callback) {
        keep(callback, "camera", "value", type.name());
    }

    public void findDevice(FindType type, BleCallback callback) {
        keep(callback, "find", "value", type.name());
    }

    public void setPhoneAlert(PhoneType type, String number, BleCallback callback) {
        keep(callback, "phone", "type", type.name(), "number", number);
    }

    public void setLostAlert(boolean on, int value, BleCallback callback) {
        keep(callback, "lost", "on", on, "value", value);
    }

    /** Starts message smsId; its content packets follow through setSmsAlertContent. */
    public void setSmsAlertName(PhoneType type, int smsId, String name, BleCallback callback) {
        keep(callback, "sms", "type", type.name(), "id", smsId, "name", name, "content", new JSONArray());
    }

    /** Adds one content packet (as hex) to message smsId. */
    public void setSmsAlertContent(int smsId, byte[] packet, BleCallback callback) {
        if (!ready(callback)) {
            return;
        }
        JSONObject sms = kept.get("sms");
        if (sms == null || sms.optInt("id") != smsId) {
            fail(callback, "no message " + smsId);
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : packet) {
            hex.append(String.format("%02x", b));
        }
        sms.optJSONArray("content").put(hex.toString());
        answer(callback, sms);
    }

    public void getSportInfo(InfoType type, BleCallback callback) {
        reading("sport", type, callback);
    }

    public void getHeartRateInfo(InfoType type, BleCallback callback) {
        reading("heart_rate", type, callback);
    }

    public void getBloodPressureInfo(InfoType type, BleCallback callback) {
        reading("blood_pressure", type, callback);
    }

    public void getBloodOxygenInfo(InfoType type, BleCallback callback) {
        reading("blood_oxygen", type, callback);
    }

    public void getSleepInfo(InfoType type, BleCallback callback) {
        reading("sleep", type, callback);
    }

    public void getBatteryInfo(BleCallback callback) {
        reading("battery", InfoType.CURRENT_INFO, callback);
    }

    public void setSportNotifyListener(BleNotifyListener l) { notifyListeners.put("sport", l); }

    public void setSleepNotifyListener(BleNotifyListener l) { notifyListeners.put("sleep", l); }

    public void setHrNotifyListener(BleNotifyListener l) { notifyListeners.put("heart_rate", l); }

    public void setBpNotifyListener(BleNotifyListener l) { notifyListeners.put("blood_pressure", l); }

    public void setBoNotifyListener(BleNotifyListener l) { notifyListeners.put("blood_oxygen", l); }

    public void setStepSectionNotifyListener(BleNotifyListener l) { notifyListeners.put("step_section", l); }

    public void setTrainNotifyListener(BleNotifyListener l) { notifyListeners.put("train", l); }

    public void setStepHistoryListener(BleHistoryListener l) { historyListeners.put("sport", l); }

    public void setSleepHistoryListener(BleHistoryListener l) { historyListeners.put("sleep", l); }

    public void setHrHistoryListener(BleHistoryListener l) { historyListeners.put("heart_rate", l); }

    public void setBpHistoryListener(BleHistoryListener l) { historyListeners.put("blood_pressure", l); }

    public void setBoHistoryListener(BleHistoryListener l) { historyListeners.put("blood_oxygen", l); }

    public void setStepSectionHistoryListener(BleHistoryListener l) { historyListeners.put("step_section", l); }

    public void setTrainHistoryListener(BleHistoryListener l) { historyListeners.put("train", l); }

    public void setActionListener(BleActionListener l) { actionListener = l; }

    private boolean bonded(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBondedDevices() == null) {
            return false;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    private boolean ready(BleCallback callback) {
        if (connected == null) {
            fail(callback, "watch not connected");
            return false;
        }
        return true;
    }

    /** Keeps {"kind": kind, name1: value1, ...} and answers with it. */
    private void keep(BleCallback callback, String kind, Object... pairs) {
        if (!ready(callback)) {
            return;
        }
        try {
            JSONObject setting = new JSONObject().put("kind", kind);
            for (int i = 0; i < pairs.length; i += 2) {
                setting.put((String) pairs[i], pairs[i + 1]);
            }
            kept.put(kind, setting);
            answer(callback, setting);
        } catch (JSONException e) {
            fail(callback, e.getMessage());
        }
    }

    private void reading(String kind, InfoType type, BleCallback callback) {
        if (!ready(callback)) {
            return;
        }
        JSONObject readings = readings().optJSONObject(kind);
        if (type == InfoType.CURRENT_INFO) {
            JSONObject current = readings == null ? null : readings.optJSONObject("current");
            if (current == null) {
                fail(callback, "no " + kind + " reading");
            } else {
                answer(callback, kinded(kind, current));
            }
            return;
        }
        JSONArray history = readings == null ? null : readings.optJSONArray("history");
        for (int i = 0; history != null && i < history.length(); i++) {
            final JSONObject record = kinded(kind, history.optJSONObject(i));
            final BleHistoryListener listener = historyListeners.get(kind);
            if (listener != null) {
                handler.post(() -> listener.onHistory(record));
            }
        }
    }

    /** Delivers and takes out the readings file's "events" (on the main looper, from poll). */
    private void deliverEvents() {
        JSONObject readings = readings();
        Object taken = readings.remove("events");
        if (!(taken instanceof JSONArray) || !write(readings)) {
            return;
        }
        JSONArray events = (JSONArray) taken;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) {
                continue;
            }
            if (event.has("notify")) {
                String kind = event.optString("notify");
                BleNotifyListener listener = notifyListeners.get(kind);
                if (listener != null) {
                    listener.onNotify(kinded(kind, event.optJSONObject("data")));
                }
            } else if (event.has("history")) {
                String kind = event.optString("history");
                BleHistoryListener listener = historyListeners.get(kind);
                if (listener != null) {
                    listener.onHistory(kinded(kind, event.optJSONObject("data")));
                }
            } else if (event.has("action") && actionListener != null) {
                actionListener.onAction(event.optInt("action"), event.opt("data"));
            }
        }
    }

    private JSONObject kinded(String kind, JSONObject reading) {
        try {
            return new JSONObject(reading == null ? "{}" : reading.toString()).put("kind", kind);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private File readingsFile() {
        return new File(app.getFilesDir(), "lorretra_watch.json");
    }

    private JSONObject readings() {
        try (InputStream in = new FileInputStream(readingsFile())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** False when the file can't be written; its events then stay for the next poll. */
    private boolean write(JSONObject readings) {
        try (FileOutputStream out = new FileOutputStream(readingsFile())) {
            out.write(readings.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void answer(final BleCallback callback, final Object data) {
        if (callback != null) {
            handler.post(() -> callback.onSuccess(data));
        }
    }

    private void fail(final BleCallback callback, final String description) {
        if (callback != null) {
            handler.post(() -> callback.onFailure(new BleException(description)));
        }
    }
}
