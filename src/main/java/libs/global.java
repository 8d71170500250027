/*
 * Groups the shared helpers. Version lookups return 0 or "" when the package is not found. String
 * cookies live in one private SharedPreferences file, and missing keys read as "". The member id
 * comes from the local database. Query strings convert to JSON. Page checks decide whether a
 * WebView page gets a JavaScript bridge, and there is a UTF-8 Base64 encoder.
 */
package libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共方法：版本号、本地cookie(SharedPreferences)、会员id、url参数
 */
public class global {
    /**
     * Every cookie, from any screen, shares this one preferences file.
     */
    private static final String COOKIE = "cookie";//cookie存储的名字
    private Context context;

    public global(Context context) {
        this.context = context;
    }

    //获取版本号
    public int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    //获取版本名
    public String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    //读取cookie，没有时返回""
    public String get_cookie(String key) {
        return get_cookie(key, context);
    }

    public String get_cookie(String key, Context context) {
        return context.getSharedPreferences(COOKIE, Context.MODE_PRIVATE).getString(key, "");
    }

    //写入cookie
    public void set_cookie(String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(COOKIE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously, so a get_cookie right after this returns the new value.
        editor.commit();
    }

    //从本地数据库读取会员id，没有会员时返回""
    public String get_userid() {
        SQLiteOpenHelper ordersDBHelper = SQLiteOpenHelper.getHelper(context);
        SQLiteDatabase db = ordersDBHelper.getWritableDatabase();
        ordersDBHelper.onCreate(db);
        String userid = "";
        // Only the first member row is read; a missing row or a null userid leaves "".
        Cursor cursor = db.rawQuery("select userid from member limit 1;", null);
        if (cursor.moveToNext() && cursor.getString(0) != null) {
            userid = cursor.getString(0);
        }
        cursor.close();
        return userid;
    }

    //把 a=1&b=2 转为json
    public JSONObject urltojson(String param) {
        JSONObject json = new JSONObject();
        // Empty pairs are skipped, and a pair without "=" gets "". For example, "a=1&b&&c=%20"
        // gives {"a":"1","b":"","c":" "}.
        for (String pair : param.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                String key = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                json.put(Uri.decode(key), Uri.decode(value));
            } catch (JSONException e) {
                Log.e("urltojson", e.getMessage());
            }
        }
        return json;
    }

    //获取url中的参数，没有时返回""
    public static String getUrlParam(String name, String url) {
        int q = url.indexOf('?');
        if (q < 0) return "";
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        // The fragment is cut off first. For example, name b in "x?a=1&b=2#c" gives "2", and the
        // first matching key wins.
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            if (key.equals(name)) {
                return i < 0 ? "" : Uri.decode(pair.substring(i + 1));
            }
        }
        return "";
    }

    //本应用自己的页面：assets 里的页面与站点 getParam.site 上的页面
    public static boolean is_own_page(String url) {
        // The full authority must equal getParam.site, so an added port or user part makes the
        // page foreign.
        return url.startsWith("file:///android_asset/") || getParam.site.equals(Uri.parse(url).getAuthority());
    }

    //WebView 加载页面前调用：只有本应用自己的页面能调用原生接口 name，别的页面加载前先移除
    public static void set_bridge(WebView box, Object bridge, String name, String url) {
        // javascript: URLs run in the current page, so the bridge is left as it is.
        if (url.startsWith("javascript:")) return;
        if (is_own_page(url)) box.addJavascriptInterface(bridge, name);
        else box.removeJavascriptInterface(name);
    }

    //base64编码(utf-8，不换行)
    public static String base64_encode(String str) {
        try {
            // NO_WRAP keeps the result on one line; for example, "ab" encodes to "YWI=".
            return new String(Base64.encode(str.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
