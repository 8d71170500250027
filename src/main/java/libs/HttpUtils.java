/*
 * Sends requests to the site and returns the body of the reply as text. Both GET and POST build a
 * query string from the fields of a JSON object. GET appends it to the URL, and POST sends it as a
 * form body. Both go through one request method, which turns any exception into a JSON error
 * string in place of throwing.
 */
package libs;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访问站点接口：GET把参数拼到url后，POST以表单提交；返回站点的应答内容。
 * 请求失败时返回 {"error":"-1","msg":...}，与调用者自己报错的格式相同。
 */
public class HttpUtils {

    public String sendGet(String url, JSONObject params) {
        String query = to_query(params);
        if (!query.isEmpty()) {
            // The query is joined with "&" when the URL already has one; for example, "a?x=1" plus
            // "b=2" gives "a?x=1&b=2".
            url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        // A null body marks a GET.
        return request(url, null);
    }

    public String sendGet(String url, String json) throws JSONException {
        return sendGet(url, new JSONObject(json));
    }

    public String sendPost(String url, JSONObject params) {
        return request(url, to_query(params));
    }

    //参数转为 a=1&b=2
    private String to_query(JSONObject params) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (sb.length() > 0) sb.append('&');
            // Keys and values are percent-encoded; optString turns a non-string value into its
            // text form.
            sb.append(Uri.encode(key)).append('=').append(Uri.encode(params.optString(key)));
        }
        return sb.toString();
    }

    private String request(String url, String post) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (post != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(post.getBytes("utf-8"));
                out.close();
            }
            // Status 400 or above reads the error stream, so error pages come back as ordinary
            // text. A null stream skips the loop and returns "".
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            return body.toString("utf-8");
        } catch (Exception e) {
            Log.e("HttpUtils", url + " " + e);
            try {
                return new JSONObject().put("error", "-1").put("msg", String.valueOf(e.getMessage())).toString();
            } catch (JSONException je) {
                // Fixed fallback used only if building the error JSON fails.
                return "{\"error\":\"-1\"}";
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
