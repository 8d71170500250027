/*
 * Shows a full-screen welcome screen at launch, then hands over to the main web activity. onCreate
 * first loads mainUrl into a WebView, then welcome replaces that layout. If the local member table
 * has rows, the screen shows the day count since the stored sportday and starts a background
 * avatar download, which is rounded and posted back through handler; otherwise it shows a
 * countdown and the app version. A one-second Timer decrements the shared countdown field off the
 * main thread and messages handler. Handler updates the countdown text and, once the count has
 * reached zero, calls run_ to start webview_box_index and finish.
 */
package com.Teltetec;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.TangJian.TelteTec.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import libs.SQLiteOpenHelper;
import libs.getParam;
import libs.global;

public class index extends AppCompatActivity {

    /**
     * Static, set in onCreate to this activity; used for global, the database helper and the
     * version lookup.
     */
    private static Context index_context;//上下文
    private global G;
    private String mainUrl = "http://www.app.example";
    /**
     * Message.what codes the timer sends to handler; code 3, used as a literal, carries the
     * rounded avatar bitmap instead.
     */
    private static final int WELCOME_FINISH = 0x0001;
    private static final int WELCOME_DAOSHU = 0x0002;
    /**
     * Seconds left on the welcome screen, written by the timer thread and read by handler. It
     * stays 1 for an empty member table and becomes 2 when a row exists; since FINISH is only sent
     * on the tick after it reaches zero, the screen lasts about 2 or 3 seconds.
     */
    private Integer countdown = 1;//倒数数量
    /**
     * Whole days from the stored sportday to today, shown as "第N天".
     */
    private Integer show_sportday;
    public TextView daoshu_text;
    /**
     * Avatar path or URL from the last member row; the literal string "null" means there is no
     * avatar to load.
     */
    private String avatar = "";
    private ImageView bigHeart;
    private String permissionInfo;
    private String post_recode;
    private final int SDK_PERMISSION_REQUEST = 127;
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index_context = this;
        G = new global(index_context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before any setContentView, which cache_index calls next,
        // or Android throws.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        cache_index();
        welcome();
    }

    /**
     * Puts up the index layout and starts loading mainUrl; returning false from
     * shouldOverrideUrlLoading keeps link navigation inside this WebView. welcome replaces the
     * content view right after, so this layout shows only briefly.
     */
    private void cache_index() {
        this.setContentView(R.layout.index);
        WebView webview = findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // 返回false
            }
        });
        webview.loadUrl(mainUrl);
    }

    private void welcome() {
        // The helper's onCreate is invoked directly on the open database before member is queried.
        SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(index_context);
        SQLiteDatabase db = ordersDBHelper.getWritableDatabase();
        ordersDBHelper.onCreate(db);
        Cursor cursor = null;
        try
        {
            String nickname = "";
            String sportday = null;
            cursor = db.rawQuery("select * from member;",null);
            Log.e("data1",String.valueOf(cursor.getCount()));
            // A non-empty member table selects the welcome2 layout and the longer countdown; an
            // empty one selects the welcome layout.
            if(cursor.getCount()>0)
            {
                countdown = 2;
                // Each row overwrites the three values, so the last row the cursor returns wins.
                while (cursor.moveToNext()) {
                    avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    sportday = cursor.getString(cursor.getColumnIndex("sportday"));
                }
                Log.e("data2",String.valueOf(cursor.getCount()));
                if(nickname.equals(""))
                {
                }
                //sportday
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd 00:00:00");
                // 当前日期的String
                String now_sportday = sdf.format(new Date());
                sdf.parse(now_sportday);
                Log.e("now_sportday",now_sportday);
                Log.e("sportday",sportday);
                // 将String转为date
                Date date_now_sportday = sdf.parse(now_sportday);
                // The stored sportday must be yyyyMMdd so that, with " 00:00:00" appended, it
                // matches the pattern; a malformed or null value throws and the outer catch only
                // logs it. Both dates fall at midnight, so for a sportday four days ago the
                // difference is 345600001 ms, which integer division turns into 4.
                Date date_sportday = sdf.parse(sportday+" 00:00:00");
                // 两个日期相差的毫秒数
                long diff_millis = date_now_sportday.getTime()-date_sportday.getTime()+1;
                // 换算成天数
                show_sportday = (int) (diff_millis/1000/60/60/24);
                Log.e("data3",String.valueOf(cursor.getCount()));
                this.setContentView(R.layout.welcome2);
                bigHeart = findViewById(R.id.imageView9);
                TextView tt = findViewById(R.id.textView20);
                tt.setText("第"+show_sportday+"天");
                // Relative avatar paths get getParam.mainUrl in front; absolute http/https URLs
                // and the literal "null" are left as they are.
                if(avatar.indexOf("http://")<0 && avatar.indexOf("https://")<0 && !avatar.equals("null"))
                {
                    avatar = getParam.mainUrl+avatar;
                }
                Log.e("data4",String.valueOf(avatar));
                if(!avatar.equals("null"))
                {
                    // The download runs on its own thread because network access on the main
                    // thread throws, and the bitmap returns via handler because only the main
                    // thread may touch views. A radius of half the width turns a square image into
                    // a circle. If the download yields null, getWidth throws inside the try and no
                    // message is sent.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Log.e("loadimg","start");
                            Bitmap bmp = getHttpBitmap(avatar);
                            try
                            {
                                bmp = toRoundCornerImage(bmp, bmp.getWidth()/2);
                                Message msg = new Message();
                                msg.what = 3;
                                msg.obj = bmp;
                                handler.sendMessage(msg);
                            }catch (Exception e) {
                            }
                        }
                    }).start();
                }

            }else{
                this.setContentView(R.layout.welcome);
                daoshu_text = this.findViewById(R.id.daoshu_text);
                // Shows the starting value, 1, before the first tick.
                daoshu_text.setText(String.valueOf(countdown));

                TextView versionName = this.findViewById(R.id.versionName);
                versionName.setText("Version: "+G.getAppVersionName(index_context));

            }
        } catch (Exception e) {
            Log.e("login",String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including date-parse failures.
            if (cursor != null) cursor.close();
        }

        // First run after 1000 ms, then every 1000 ms on the Timer's own thread. With countdown 1:
        // tick one decrements to 0 and sends DAOSHU, tick two sees 0, cancels and sends FINISH.
        // The timer starts even when the try above failed.
        Timer timer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                //execute the task
                Message message =new Message();
                if(countdown<=0)
                {
                    timer.cancel();//倒数结束，停止计时
                    message.what=WELCOME_FINISH;
                    handler.sendMessage(message);
                }else{
                    countdown--;//每次少1
                    message.what=WELCOME_DAOSHU;
                    handler.sendMessage(message);
                }
            }
        };
        timer.schedule(task,1000,1000);

    }



    /**
     * Blocking; call it off the main thread. It connects with a 6000 ms connect timeout and
     * decodes the response body into a Bitmap. Any exception is printed and null returned, and
     * null also comes back when BitmapFactory cannot decode the stream.
     */
    public static Bitmap getHttpBitmap(String url) {
        URL myFileURL;
        Bitmap bitmap = null;
        try {
            myFileURL = new URL(url);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
            // 设置超时时间为6000毫秒
            conn.setConnectTimeout(6000);
            // 连接设置获得数据流
            conn.setDoInput(true);
            // 使用缓存
            conn.setUseCaches(true);
            // 这句可有可无，没有影响
            conn.connect();
            // 得到数据流
            InputStream is = conn.getInputStream();
            // 解析得到图片
            bitmap = BitmapFactory.decodeStream(is);
            // 关闭数据流
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Draws an opaque rounded rectangle with the given corner radius onto a transparent ARGB_8888
     * canvas of the same size, then draws the source over it so only pixels inside the shape
     * remain. If anything throws, such as a null input, the input is returned unchanged.
     */
    public static Bitmap toRoundCornerImage(Bitmap bitmap, int pixels) {
        Bitmap rectBitmap = null;
        Bitmap output = null;
        try {
            rectBitmap = bitmap;
            output = Bitmap.createBitmap(rectBitmap.getWidth(),rectBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // 得到画布
            Canvas canvas = new Canvas(output);
            // 将画笔抗锯齿
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // 画圆角（具体参考api）

            final Rect rect =new Rect(0, 0, rectBitmap.getWidth(), rectBitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;
            paint.setAntiAlias(true);
            // Clears to fully transparent so everything outside the rounded shape stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps source pixels only where the destination is already opaque, i.e. inside
            // the rounded rectangle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(rectBitmap, rect, rect, paint);
        } catch (Exception e) {
            output = bitmap;
        }
        return output;
    }

    /**
     * Created during field initialisation on the main thread, so it binds to the main looper and
     * handleMessage runs there.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case WELCOME_FINISH:
                    run_();
                    break;
                case WELCOME_DAOSHU:
                    // daoshu_text is only looked up in the no-member layout; the try keeps ticks
                    // from failing under welcome2.
                    try {
                        daoshu_text.setText(String.valueOf(countdown));
                    } catch (Exception e) {
                    }
                    break;
                // Only the avatar thread sends code 3, and that thread only starts in the member
                // branch, where bigHeart is assigned.
                case 3:
                    Log.e("loadimg","end");
                    Bitmap bmp = (Bitmap) msg.obj;
                    bigHeart.setImageBitmap(bmp);
                    bigHeart.setVisibility(View.VISIBLE);
                    break;
            }
        }

    };

    /**
     * Passes mainUrl as "url" and "false" as "toobar" to webview_box_index, uses the "not"
     * animation for both sides of the transition, and finishes so Back does not return to the
     * welcome screen.
     */
    private void run_() {
        Intent startIntent = new Intent(getApplication(),webview_box_index.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", mainUrl);
        bundle.putString("toobar", "false");
        startIntent.putExtras(bundle);
        startActivity(startIntent);
        overridePendingTransition(R.anim.not, R.anim.not);
        finish();
    }
}
