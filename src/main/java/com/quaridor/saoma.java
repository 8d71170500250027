/*
 * Runs a single scan. onCreate asks for the camera. onRequestPermissionsResult then either starts
 * CaptureActivity with a fixed settings bundle or shows a toast and finishes. onActivityResult
 * passes the scanned text to lorretra_main.saoma_return before finishing. getObj exposes the most
 * recently created instance through a static field.
 */
package com.quaridor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.acker.simplezxing.activity.CaptureActivity;
import com.lorretra.sdktest.lorretra_main;

/**
 * Opens the QR scanner once the camera is granted, forwards a successful result to lorretra_main,
 * then closes. It has no layout of its own.
 */
public class saoma extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results that carry any other code are
     * ignored there.
     */
    private static final int REQ_CODE_PERMISSION = 0x1111;
    private Context context;
    /**
     * Set in each onCreate and never cleared in this class, so getObj returns null before the
     * first launch and the last created instance after it.
     */
    private static saoma Saoma;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        Saoma = this;

        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA},
                REQ_CODE_PERMISSION
        );
        // The scanner starts from onRequestPermissionsResult once the camera is granted.
    }

    public static saoma getObj() {
        return Saoma;
    }

    private void startCaptureActivityForResult() {
        Intent intent = new Intent(context, CaptureActivity.class);
        // Scanner options go into a nested Bundle that is attached to the intent under
        // SETTING_BUNDLE.
        Bundle bundle = new Bundle();
        bundle.putBoolean("NEED_BEEP", true);
        bundle.putBoolean("NEED_VIBRATION", true);
        bundle.putBoolean("NEED_EXPOSURE", false);
        bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
        bundle.putByte("ORIENTATION_MODE", (byte) 2);
        bundle.putBoolean("SCAN_AREA_FULL_SCREEN", true);
        bundle.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true);
        intent.putExtra("SETTING_BUNDLE", bundle);
        // 61680 must match the case in onActivityResult; any other code there is treated as
        // unknown and the screen just closes.
        startActivityForResult(intent, 61680);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_CODE_PERMISSION: {
                // An empty results array, which Android reports when the request is interrupted,
                // is handled like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCaptureActivityForResult();
                } else {
                    //用户不同意，向用户展示该权限作用
                    Toast.makeText(this, "You must agree the camera permission request before you use the code scan function", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 61680:
                switch (resultCode) {
                    case RESULT_OK:
                        // A successful scan carries its text under SCAN_RESULT; it is read once
                        // for the log and again for delivery.
                        Log.e("msg---->", data.getStringExtra("SCAN_RESULT"));
                        // The scan text reaches lorretra_main only if an instance exists. Otherwise
                        // it is dropped and this screen still closes.
                        if (lorretra_main.getObj() != null) {
                            lorretra_main.getObj().saoma_return(data.getStringExtra("SCAN_RESULT"));
                        }
                        finish();
                        break;
                    case RESULT_CANCELED:
                        finish();
                        // A cancelled scan may come back without an intent, so the log is guarded.
                        if (data != null) {
                            Log.e("msg---->", data.getStringExtra("SCAN_RESULT"));
                        }
                        break;
                }
                break;
            // A result with any other request code also closes the screen.
            default:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes explicitly and still passes the key to super, whose default back handling
        // would also close the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
