package libs;

import android.content.Context;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
}
