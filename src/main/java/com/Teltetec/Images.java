/*
 * Lets a member pick an image and upload it to the site. When launched, the screen opens the
 * system picker. The picked Uri goes to upload on a background thread. Its result comes back as
 * message 1 to handler, which sets the result and closes the screen. The launch extras in b are
 * the only shared state: upload reads uploadac, userid, uploadid and file_id from them, and the
 * handler copies file_id, uploadid and uploadac back into the result.
 */
package com.Teltetec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import libs.getParam;

/**
 * 选择图片并上传到站点。由 startActivityForResult(getParam.UPLOAD_IMG) 带 uploadid, uploadac, file_id, userid 启动；
 * 上传成功后以 getParam.UPLOAD_BACK 返回 filename（站点保存的文件名）, file_id, uploadid, uploadac。
 * 取消选择或上传失败时不带数据关闭。
 */
public class Images extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult; a result under any other code closes the screen.
     */
    private static final int PICK_IMAGE = 1;
    private Bundle b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on the background thread in upload and later on the UI thread in handler; the
        // screen never changes it.
        b = getIntent().getExtras();
        // 系统图片选择器
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker or getting no Uri ends the screen without calling setResult, so
        // the caller gets no data.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        final Uri uri = data.getData();
        // 上传在后台线程，结果以消息 1 交回界面线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null return from upload travels as msg.obj, and the handler treats it as
                // failure.
                handler.obtainMessage(1, upload(uri)).sendToTarget();
            }
        }).start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.obj == null) {
                    Toast.makeText(Images.this, "上传失败", Toast.LENGTH_LONG).show();
                } else {
                    Intent re = new Intent();
                    re.putExtra("filename", (String) msg.obj);
                    re.putExtra("file_id", b.getString("file_id"));
                    re.putExtra("uploadid", b.getString("uploadid"));
                    re.putExtra("uploadac", b.getString("uploadac"));
                    // The result code is getParam.UPLOAD_BACK, not RESULT_OK, so the caller must
                    // test for that code to read filename.
                    setResult(getParam.UPLOAD_BACK, re);
                }
                // The screen finishes on both branches; on failure no result is set.
                finish();
            }
        }
    };

    /**
     * 以 multipart 表单 POST 到站点的 uploadac 接口，返回站点保存的文件名，失败返回 null
     */
    private String upload(Uri uri) {
        // The same boundary string separates each part and, with a trailing "--", closes the body.
        String boundary = "----Teltetec" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            // The action comes from the uploadac extra; for example, uploadac "x" posts to mainUrl
            // + "index.php?m=member&c=data_api&a=x".
            conn = (HttpURLConnection) new URL(getParam.mainUrl + "index.php?m=member&c=data_api&a=" + b.getString("uploadac")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            StringBuilder fields = new StringBuilder();
            // Three text parts, in this order; a missing extra is sent as an empty value.
            for (String key : new String[]{"userid", "uploadid", "file_id"}) {
                String value = b.getString(key);
                fields.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                        .append(value == null ? "" : value).append("\r\n");
            }
            // When the resolver reports no type, the file part is labelled image/jpeg.
            String type = getContentResolver().getType(uri);
            fields.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(uri.getLastPathSegment()).append("\"\r\n")
                    .append("Content-Type: ").append(type == null ? "image/jpeg" : type).append("\r\n\r\n");
            // All part headers are written before the file bytes, which are then streamed
            // unchanged in 8 KB chunks.
            out.write(fields.toString().getBytes("utf-8"));
            InputStream in = getContentResolver().openInputStream(uri);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // The CRLF ends the file part, and then the closing boundary ends the form.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("utf-8"));
            out.close();
            // Only status 200 counts as success; any other status gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while ((n = is.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            // The whole trimmed reply body is taken as the saved filename; an empty reply becomes
            // null, so the user sees the failure toast.
            String filename = body.toString("utf-8").trim();
            return filename.isEmpty() ? null : filename;
        } catch (Exception e) {
            Log.e("upload", String.valueOf(e.getMessage()), e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
