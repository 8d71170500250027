package libs;

import android.content.Context;
import android.webkit.WebView;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared test state: the app's singletons outlive one test in the sandbox, so each test starts them afresh. */
public class TestState {
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{SysApplication.class, SQLiteOpenHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        drwebview.nowurl_ = "";
    }

    /** Stores member row 1 as login would. */
    public static void member(Context context, String userid, String avatar, String sportday) {
        SQLiteOpenHelper helper = SQLiteOpenHelper.getHelper(context);
        helper.onCreate(helper.getWritableDatabase());
        helper.getWritableDatabase().execSQL("replace into member (id,userid,username,auth,nickname,avatar,sportday) values (1,?,?,?,?,?,?);",
                new Object[]{userid, "u" + userid, "auth", "nick", avatar, sportday});
    }

    /** Calls a method of the page bridge "jstojava" as the page's script would. */
    public static Object js(WebView webView, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("jstojava");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A real 40x40 PNG. */
    public static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Uploads a file to the site as the member page once did; answers the stored name. */
    public static String siteUpload(byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(getParam.mainUrl + "index.php?m=member&c=data_api&a=upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\n".getBytes());
            out.write(data);
            out.write("\r\n--b0--\r\n".getBytes());
        }
        return new String(c.getInputStream().readAllBytes());
    }

    /** Runs the main looper until the condition holds (background threads reach the site meanwhile). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
