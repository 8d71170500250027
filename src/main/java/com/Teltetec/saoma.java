/*
 * Camera-permission gate and launcher for a QR scanner that hands the decoded text back to whoever
 * started this activity. onCreate either starts CaptureActivity at once, when CAMERA is already
 * granted, or requests it and waits for onRequestPermissionsResult. The scanner's answer arrives
 * in onActivityResult, which copies the text into the "result" extra, sets getParam.SAOMA_RETURN
 * as the result code and finishes. Cancel, denial or an unexpected request code just finish. The
 * static Saoma field holds the most recently created instance for getObj.
 */
package com.Teltetec;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.acker.simplezxing.activity.CaptureActivity;

import libs.getParam;

/*
      二维码界面
*/
public class saoma extends AppCompatActivity {
    private Context context;
    /**
     * Set in onCreate and not cleared anywhere in this class, so getObj returns the last instance
     * created.
     */
    private static saoma Saoma;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Saoma = this;
        // 已有相机权限时直接扫码，否则等授权结果再打开扫码页
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCaptureActivityForResult();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CODE_PERMISSION);
        }
    }

    public static saoma getObj(){
        return Saoma;
    }

    /**
     * 传入扫码配置信息
     */
    private void startCaptureActivityForResult() {
        // All options travel in one bundle under "SETTING_BUNDLE" for CaptureActivity;
        // REQ_CODE_SCAN routes its answer to the scan branch of onActivityResult.
        Intent intent = new Intent(context, CaptureActivity.class);
        Bundle bundle = new Bundle();
        //是否播放提示音
        bundle.putBoolean("NEED_BEEP", true);
        //是否震动
        bundle.putBoolean("NEED_VIBRATION", true);
        //是否开启曝光
        bundle.putBoolean("NEED_EXPOSURE", false);
        //闪光灯模式
        bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
        //屏幕方向
        bundle.putByte("ORIENTATION_MODE", (byte) 2);
        //是否全屏扫描
        bundle.putBoolean("SCAN_AREA_FULL_SCREEN", true);
        //是否显示扫码提示文字
        bundle.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true);
        intent.putExtra("SETTING_BUNDLE", bundle);
        startActivityForResult(intent, REQ_CODE_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_CODE_PERMISSION: {
                // An empty grantResults, as when the request is interrupted, counts as denial: a
                // toast, then finish with no result set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCaptureActivityForResult();
                } else {
                    Toast.makeText(this, "You must agree the camera permission request before you use the code scan function", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SCAN:
                switch (resultCode) {
                    // Callers must check for result code SAOMA_RETURN, not RESULT_OK.
                    case RESULT_OK:
                        // The scanner's "SCAN_RESULT" string is copied into the "result" extra for
                        // the caller.
                        Log.e("result__---->", data.getStringExtra("SCAN_RESULT"));
                        Intent intent = new Intent();
                        intent.putExtra("result",data.getStringExtra("SCAN_RESULT"));
                        saoma.this.setResult(getParam.SAOMA_RETURN,intent);
                        finish();
                        break;
                    // No setResult here, so the caller sees the default RESULT_CANCELED.
                    case RESULT_CANCELED:
                        finish();
                        if (data != null) {
                            Log.e("msg---->", data.getStringExtra("SCAN_RESULT"));
                        }
                        break;
                }
                break;
            // Any other request code just closes the activity.
            default:
                finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the activity and the event still goes on to super.
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Distinct codes keep the permission and scan callbacks apart; both fit in 16 bits, which
     * support-library activities require for request codes.
     */
    private static final int REQ_CODE_PERMISSION = 0x1111;
    private static final int REQ_CODE_SCAN = 0xF0F0;
}
