/*
 * Runs a full-screen camera screen that shows a live preview on a SurfaceView and saves photos as
 * JPEG files. The shared static camera is opened when the surface is created and released when it
 * is destroyed, so every capture path checks it for null first. Shooting goes through autofocus;
 * only a successful focus calls takePicture, whose JPEG callback writes a timestamped file, asks
 * the media scanner to index it and restarts the preview. Opening and leaving the screen are
 * reported to lorretra_main.
 */
package com.lorretra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.TangJian.TelteTec.R;
import com.lorretra.sdktest.lorretra_main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import libs.global;
import libs.goAppDetailSettingIntent;

public class takePhotos extends Activity {
    /**
     * Static and shared by the activity, its callbacks and take(); null means no camera is open.
     */
    public static Camera camera;
    /**
     * True once initCamera has tried to set up the preview, even if that setup threw, so a later
     * surfaceCreated does not reopen the camera until surfaceDestroyed resets it.
     */
    boolean isPreview = false;
    public static takePhotos TakePhotos;
    public Context context;
    global G;
    int screenWidth, screenHeight;
    SurfaceHolder surfaceHolder;
    SurfaceView sView;
    private final int CAMERA_OK = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands this instance to lorretra_main, so code holding that object can reach this screen,
        // for example to call take().
        lorretra_main.getObj().TakePhotos = this;
        this.context = this;
        G = new global(this.context);
        // Android requires requestWindowFeature to run before setContentView, otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_take_photos);
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        this.sView = findViewById(R.id.sView);
        this.surfaceHolder = this.sView.getHolder();
        // The camera's lifetime follows the surface, because setPreviewDisplay needs a surface
        // that exists.
        this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
                initCamera();
            }

            // Preview is stopped before release, and the static field is cleared so take() and
            // capture() guards see no camera; isPreview is reset so initCamera opens it again
            // when the surface comes back.
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (camera != null) {
                    if (isPreview) {
                        camera.stopPreview();
                    }
                    camera.release();
                    camera = null;
                    isPreview = false;
                }
            }
        });
        initView();
    }

    public static takePhotos getObj() {
        return TakePhotos;
    }

    private void initView() {
        findViewById(R.id.takePhoto_button).setOnClickListener(new MyButtonListener());
        findViewById(R.id.topbar_back).setOnClickListener(new MyButtonListener());
    }


    /**
     * A picture is taken only when focus succeeds; after a failed focus nothing happens and the
     * preview keeps running. The shutter and raw callbacks are empty, so all the work is in
     * myJpegCallback.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {

                    }
                }, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera cam) {

                    }
                }, myJpegCallback);
            }
        }
    };

    /**
     * Does nothing while the camera is closed, e.g. when the watch's shutter comes while this
     * screen is in the background.
     */
    public void take()  //拍照
    {
        if (null != camera) {
            camera.autoFocus(autoFocusCallback);
        }
    }

    private void initCamera() {
        // Stays true when isPreview is already set, and the later guard then skips the preview
        // setup, so a repeated call does nothing.
        Boolean canUse = true;
        if (!isPreview) {
            try {
                // Camera index 0 with a 90-degree display rotation, which suits a portrait screen.
                camera = Camera.open(0);
                camera.setDisplayOrientation(90);
                Camera.Parameters mParameters = camera.getParameters();
                camera.setParameters(mParameters);
                // Reached only when the camera opened without an exception.
                lorretra_main.getObj().set_camera_notify();
            } catch (Exception e) {
                canUse = false;
            }

        }

        if (canUse == false) {
            // On API 22 and below a failed open shows a dialog that asks whether to turn on camera
            // permission; on newer versions it returns without telling the user.
            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1) {
                new goAppDetailSettingIntent(this.context).confirm("是否开启摄像头权限？");
                return;
            } else {
                return;
            }
        } else {
            if (camera != null && isPreview == false) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(screenWidth, screenHeight);
                    parameters.setPreviewFpsRange(4, 10);
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    parameters.set("jpeg-quality", 100);
                    parameters.setPictureSize(screenWidth, screenHeight);
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Set after the try, so a failed setPreviewDisplay or startPreview still marks the
                // preview as started.
                isPreview = true;
            }
        }
    }

    /**
     * Does the same as take(); the View parameter fits the signature of an onClick handler
     * declared in layout XML.
     */
    public void capture(View source) {
        if (null != camera) {
            camera.autoFocus(autoFocusCallback);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed() finishes the activity; the camera itself is released in
        // surfaceDestroyed.
        lorretra_main.getObj().set_camera_close();
    }

    class MyButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Both buttons share this listener, and the view id picks the action.
            switch (v.getId()) {
                case R.id.takePhoto_button:
                    if (null != camera) {
                        take();
                    }
                    break;
                case R.id.topbar_back:
                    lorretra_main.getObj().set_camera_close();
                    finish();
                    break;
            }

        }
    }

    /**
     * Returns null, after a toast, when external storage is not mounted; otherwise a fixed
     * directory ending in a slash, so path + name in the JPEG callback forms the file path
     * directly.
     */
    protected String getFilePath() {
        String s = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(takePhotos.this, "监测到你的手机没有插入SD卡，请插入SD卡后再试", Toast.LENGTH_LONG).show();
            return s;
        }
        s = "/storage/emulated/0/Yijiaxun/x9/";
        return s;
    }

    //命名保存图片
    Camera.PictureCallback myJpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera's JPEG bytes are decoded to a bitmap and then compressed again at quality
            // 100.
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            String path = takePhotos.this.getFilePath();
            if (path == null) {
                // no storage available: resume the preview without saving
                camera.startPreview();
                isPreview = true;
                return;
            }
            // Names have one-second resolution: "Remote_" plus 14 digits plus ".JPG". Two shots in
            // the same second get the same name, and the second file replaces the first.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdf.format(new Date());
            String name = "Remote_" + date + ".JPG";
            File adir = new File(path);
            // The result of mkdirs is not checked; if the directory is still missing,
            // FileOutputStream throws FileNotFoundException, an IOException, which the catch below
            // handles.
            if (!adir.exists()) {
                adir.mkdirs();
            }
            File photoFile = new File(path + name);
            Log.e("++++++++", name);
            try {
                FileOutputStream bos = new FileOutputStream(photoFile);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.close();
                Toast.makeText(takePhotos.this, "照片以保存到" + name, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the scan request is sent even when writing the file failed.
                ScannerByReceiver(takePhotos.this.context, photoFile.getAbsolutePath());
            }
            // The camera stops its preview after takePicture, so the preview must be started again
            // before the next shot.
            camera.stopPreview();
            camera.startPreview();
            isPreview = true;
        }
    };

    private static void ScannerByReceiver(Context ctx, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        ctx.sendBroadcast(intent);
    }
}
