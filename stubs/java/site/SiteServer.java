/*
 * Stand-in for the health site's data API (the site the app names in libs/getParam.java).
 * The site itself can't be had, so this is a small working replacement kept in stubs/: a JDK-only
 * HTTP server (com.sun.net.httpserver) that stores what the app sends and answers from what it
 * stored. It is not part of the app.
 *
 * Start it:
 *   - tests: SiteServer.start_from_setting() starts it on 127.0.0.1 at the port of the System
 *     property "site" ("127.0.0.1:PORT", which is also what getParam.site reads; Maven's surefire
 *     sets it to 127.0.0.1:${site.port}), once per Robolectric sandbox: each sandbox loads this class
 *     anew, so a second sandbox in the same JVM fails with a BindException on that port.
 *   - by hand: java -cp <classes> site.SiteServer [PORT]   (PORT from args[0], else the "site"
 *     property, else 8080), then run the app with -Dsite=127.0.0.1:PORT.
 *
 * Requests: GET with query params or POST form-encoded; params are read from both the query and
 * the body, for any path ("/", "/index.php", "/dev/quaridor.php"). The action is "a" (or "ac" for
 * dev/quaridor.php). A multipart POST is always an image upload, whatever "a" names.
 *
 *   a=measure       (equipment, device_name, device_number, device_mac, userid, data=base64 JSON)
 *                   stores the decoded reading; answers {"error":"0","msg":"ok","id":N}.
 *   a=measure_bind  binds a device (key: i, else device_mac, else device_number); answers as ac=bind.
 *   a=location      stores the fix (all params); answers {"error":"0","msg":"ok","id":N}.
 *   a=get_medical_bpm_history | get_medical_mmhg_history | get_medical_spot_history |
 *   a=get_medical_sleep_history (userid, optional device_name): readings of that kind (bpm, mmhg,
 *                   spot, sleep) for that user; a=get_list (userid, optional device_name): all the
 *                   user's readings of that device. Answer, oldest first:
 *                   {"error":"0","msg":"ok","kind":"mmhg","userid":"5","count":1,"list":[
 *                     {"id":1,"time":"2026-12-17 10:00:00","userid":"5","equipment":"quaridor",
 *                      "device_name":"manual","device_number":"1","device_mac":"",
 *                      "device":"bp_a223","kind":"mmhg","data":{...the reading as uploaded...}}]}
 *   ac=bind         (dev/quaridor.php; i, sure, userid, device_name, equipment) binds device i to the
 *                   user: {"error":"0","msg":"bound","i":..,"userid":..,"device_name":..,
 *                   "equipment":..}; missing i/userid -> error "1"; i bound to another user ->
 *                   error "2".
 *   ac=unbind       (i, userid) answers the plain text "ok" when the user had i bound (and unbinds
 *                   it), else "not bound".
 *   a=get_bind_list (userid, optional device_name, equipment): the user's bound devices:
 *                   {"error":"0","msg":"ok","count":1,"list":[{"i":..,"sure":..,"userid":..,
 *                    "device_name":..,"equipment":..,"time":..}]}
 *   upload          multipart POST (fields userid, uploadid, file_id and one file part) to
 *                   index.php?m=member&c=data_api&a=<uploadac>: stores the file and answers, as
 *                   plain text, its stored name "uploads/<n>_<original name>".
 *   GET /uploads/<n>_<name>   serves a stored upload back (so mainUrl + the answered name works,
 *                   e.g. the splash's avatar).
 *   anything else   404 with {"error":"404","msg":"unknown action ..."} (still logged, see stored).
 *
 * Which kind a reading is: from the value of its "kind" or "type" key when it has one (the lorretra
 * watch stand-in adds "kind": heart_rate, blood_pressure, blood_oxygen, sleep, sport, ...), else
 * from its JSON keys; lower-cased, the first rule that matches:
 *   sleep: a key containing "sleep";
 *   mmhg:  bphp, bplp, bp, sbp, dbp, systolic, diastolic, or a key containing "pressure";
 *   spot:  bo, spo2, or a key containing "oxygen";
 *   bpm:   hrrate, hr, bpm, or a key containing "heart";
 *   tp:    tnum, or a key containing "temp";
 *   other: none of these.
 * Which device a reading is from: the upload's device_name, except that the Quaridor meters upload
 * device_name "manual" with equipment "quaridor", so there device_number 1 is "bp_a223" and 2 is
 * "tp". A device_name filter matches a reading when it equals that device, the upload's
 * device_name, or its equipment.
 *
 * stored(action): "measure" the stored readings (request params, "data" decoded to the JSON text);
 * "location" the fixes; "upload" the uploads (userid, uploadid, file_id, ..., name, filename, size,
 * content_type); "bind" the devices bound now (each bind request is also kept under "bind_request"
 * or "measure_bind_request"); any other action the params of each request it got.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {

    private static SiteServer running;

    private final HttpServer server;
    private final int port;
    private ExecutorService pool;

    private long nextId = 1;
    /** what each action stored or was sent, oldest first (bind and upload kept apart) */
    private final Map<String, List<Rec>> log = new HashMap<>();
    /** bound devices, oldest first */
    private final List<Rec> bound = new ArrayList<>();
    /** stored uploads by name ("uploads/...") */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();

    private static final class Rec {
        final long id;
        final String time;
        final Map<String, String> params;

        Rec(long id, Map<String, String> params) {
            this.id = id;
            this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
            this.params = params;
        }
    }

    private SiteServer(int port) throws IOException {
        this.port = port;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    // ---------------------------------------------------------------- starting

    /** Starts the server once per Robolectric sandbox at the port of System property "site" (127.0.0.1:PORT). */
    public static synchronized SiteServer start_from_setting() {
        if (running == null) {
            running = start(portOf(System.getProperty("site"), 8080), true);
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : portOf(System.getProperty("site"), 8080);
        synchronized (SiteServer.class) {
            running = start(port, false);
        }
        System.out.println("site stand-in on http://127.0.0.1:" + port + "/ (run the app with -Dsite=127.0.0.1:" + port + ")");
        Thread.currentThread().join();
    }

    public int port() {
        return port;
    }

    private static int portOf(String site, int dflt) {
        if (site == null) return dflt;
        int c = site.lastIndexOf(':');
        if (c < 0) return dflt;
        try {
            return Integer.parseInt(site.substring(c + 1).replace("/", "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** daemon: the server's threads are daemons so a test JVM can end while it runs */
    private static SiteServer start(int port, boolean daemon) {
        final SiteServer[] made = new SiteServer[1];
        final RuntimeException[] failed = new RuntimeException[1];
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(() -> {
            try {
                SiteServer s = new SiteServer(port);
                s.pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "site-stand-in");
                    t.setDaemon(daemon);
                    return t;
                });
                s.server.setExecutor(s.pool);
                s.server.start();
                made[0] = s;
            } catch (IOException e) {
                failed[0] = new RuntimeException("site stand-in: cannot listen on 127.0.0.1:" + port + ": " + e, e);
            }
        }, "site-stand-in-start");
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        if (failed[0] != null) throw failed[0];
        return made[0];
    }

    // ---------------------------------------------------------------- API for tests

    /** What it stored for that action, oldest first (copies). */
    public synchronized List<Map<String, String>> stored(String action) {
        List<Map<String, String>> out = new ArrayList<>();
        List<Rec> recs = "bind".equals(action) ? bound : log.get(action);
        if (recs != null) {
            for (Rec r : recs) out.add(new LinkedHashMap<>(r.params));
        }
        return out;
    }

    public synchronized void clear() {
        log.clear();
        bound.clear();
        files.clear();
        fileTypes.clear();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path == null) path = "/";
            // mainUrl + "/uploads/.." sends "//uploads/..", which parses as an authority "uploads"
            if (ex.getRequestURI().getRawAuthority() != null && ex.getRequestURI().getScheme() == null) {
                path = "/" + ex.getRequestURI().getRawAuthority() + path;
            }
            path = path.replaceAll("/{2,}", "/");
            if (path.startsWith("/uploads/")) {
                serveUpload(ex, path.substring(1));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (ctype != null && ctype.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                upload(ex, params, ctype, body);
                return;
            }
            if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), params);

            String action = params.containsKey("a") ? params.get("a")
                    : params.containsKey("ac") ? params.get("ac") : "";
            // dev/quaridor.php names its action in "ac" (bind, unbind)
            if (path.endsWith("quaridor.php") && params.containsKey("ac")) action = params.get("ac");
            String answer;
            switch (action) {
                case "measure":
                    answer = measure(params);
                    break;
                case "location":
                    answer = location(params);
                    break;
                case "get_medical_bpm_history":
                    answer = history(params, "bpm", action);
                    break;
                case "get_medical_mmhg_history":
                    answer = history(params, "mmhg", action);
                    break;
                case "get_medical_spot_history":
                    answer = history(params, "spot", action);
                    break;
                case "get_medical_sleep_history":
                    answer = history(params, "sleep", action);
                    break;
                case "get_list":
                    answer = history(params, null, action);
                    break;
                case "bind":
                case "measure_bind":
                    answer = bind(params, action);
                    break;
                case "unbind":
                    answer = unbind(params);
                    send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                    return;
                case "get_bind_list":
                    answer = bindList(params);
                    break;
                default:
                    synchronized (this) {
                        logRec(action, params);
                    }
                    send(ex, 404, "application/json; charset=utf-8",
                            ("{\"error\":\"404\",\"msg\":" + q("unknown action " + action + " at " + path) + "}").getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8",
                    ("{\"error\":\"500\",\"msg\":" + q(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Rec logRec(String action, Map<String, String> params) {
        Rec r = new Rec(nextId++, params);
        log.computeIfAbsent(action, k -> new ArrayList<>()).add(r);
        return r;
    }

    // ---------------------------------------------------------------- actions

    private synchronized String measure(Map<String, String> params) {
        String raw = params.get("data");
        if (raw == null || raw.isEmpty()) return "{\"error\":\"1\",\"msg\":\"no data\"}";
        String text;
        try {
            // '+' sent unencoded arrives as ' '; '-' '_' are the URL-safe alphabet
            String b = raw.replace(' ', '+').replace('-', '+').replace('_', '/').replaceAll("[\\r\\n\\t]", "");
            text = new String(Base64.getDecoder().decode(b), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "{\"error\":\"1\",\"msg\":\"data is not base64\"}";
        }
        Map<String, String> p = new LinkedHashMap<>(params);
        p.put("data", text);
        Rec r = logRec("measure", p);
        return "{\"error\":\"0\",\"msg\":\"ok\",\"id\":" + r.id + "}";
    }

    private synchronized String location(Map<String, String> params) {
        Rec r = logRec("location", new LinkedHashMap<>(params));
        return "{\"error\":\"0\",\"msg\":\"ok\",\"id\":" + r.id + "}";
    }

    /** kind null: every kind (a=get_list) */
    private synchronized String history(Map<String, String> params, String kind, String action) {
        logRec(action, new LinkedHashMap<>(params));
        String userid = params.getOrDefault("userid", "");
        String dev = params.getOrDefault("device_name", "");
        StringBuilder list = new StringBuilder();
        int n = 0;
        for (Rec r : log.getOrDefault("measure", new ArrayList<>())) {
            Map<String, String> p = r.params;
            if (!userid.equals(p.getOrDefault("userid", ""))) continue;
            String k = kindOf(p.get("data"));
            if (kind != null && !kind.equals(k)) continue;
            if (!dev.isEmpty() && !dev.equals(deviceOf(p)) && !dev.equals(p.get("device_name"))
                    && !dev.equals(p.get("equipment"))) continue;
            if (n++ > 0) list.append(',');
            list.append("{\"id\":").append(r.id)
                    .append(",\"time\":").append(q(r.time))
                    .append(",\"userid\":").append(q(p.getOrDefault("userid", "")))
                    .append(",\"equipment\":").append(q(p.getOrDefault("equipment", "")))
                    .append(",\"device_name\":").append(q(p.getOrDefault("device_name", "")))
                    .append(",\"device_number\":").append(q(p.getOrDefault("device_number", "")))
                    .append(",\"device_mac\":").append(q(p.getOrDefault("device_mac", "")))
                    .append(",\"device\":").append(q(deviceOf(p)))
                    .append(",\"kind\":").append(q(k))
                    .append(",\"data\":").append(jsonOrString(p.get("data")))
                    .append('}');
        }
        return "{\"error\":\"0\",\"msg\":\"ok\",\"kind\":" + q(kind == null ? "all" : kind)
                + ",\"userid\":" + q(userid) + ",\"count\":" + n + ",\"list\":[" + list + "]}";
    }

    private synchronized String bind(Map<String, String> params, String action) {
        logRec(action + "_request", new LinkedHashMap<>(params));
        String i = params.getOrDefault("i", "");
        if (i.isEmpty()) i = params.getOrDefault("device_mac", "");
        if (i.isEmpty()) i = params.getOrDefault("device_number", "");
        String userid = params.getOrDefault("userid", "");
        if (i.isEmpty()) return "{\"error\":\"1\",\"msg\":\"no device (i)\"}";
        if (userid.isEmpty()) return "{\"error\":\"1\",\"msg\":\"no userid\"}";
        for (Iterator<Rec> it = bound.iterator(); it.hasNext(); ) {
            Rec r = it.next();
            if (i.equals(r.params.get("i"))) {
                if (!userid.equals(r.params.get("userid"))) {
                    return "{\"error\":\"2\",\"msg\":\"device bound to another user\",\"i\":" + q(i) + "}";
                }
                it.remove(); // bound again by the same user: the newer request replaces it
            }
        }
        Map<String, String> p = new LinkedHashMap<>(params);
        p.put("i", i);
        p.remove("a");
        p.remove("ac");
        p.remove("m");
        p.remove("c");
        bound.add(new Rec(nextId++, p));
        return "{\"error\":\"0\",\"msg\":\"bound\",\"i\":" + q(i) + ",\"userid\":" + q(userid)
                + ",\"device_name\":" + q(p.getOrDefault("device_name", ""))
                + ",\"equipment\":" + q(p.getOrDefault("equipment", "")) + "}";
    }

    private synchronized String unbind(Map<String, String> params) {
        logRec("unbind", new LinkedHashMap<>(params));
        String i = params.getOrDefault("i", "");
        String userid = params.getOrDefault("userid", "");
        for (Iterator<Rec> it = bound.iterator(); it.hasNext(); ) {
            Rec r = it.next();
            if (!i.isEmpty() && i.equals(r.params.get("i")) && userid.equals(r.params.get("userid"))) {
                it.remove();
                return "ok";
            }
        }
        return "not bound";
    }

    private synchronized String bindList(Map<String, String> params) {
        logRec("get_bind_list", new LinkedHashMap<>(params));
        String userid = params.getOrDefault("userid", "");
        String dev = params.getOrDefault("device_name", "");
        String eq = params.getOrDefault("equipment", "");
        StringBuilder list = new StringBuilder();
        int n = 0;
        for (Rec r : bound) {
            Map<String, String> p = r.params;
            if (!userid.equals(p.get("userid"))) continue;
            if (!dev.isEmpty() && p.containsKey("device_name") && !dev.equals(p.get("device_name"))) continue;
            if (!eq.isEmpty() && p.containsKey("equipment") && !eq.equals(p.get("equipment"))) continue;
            if (n++ > 0) list.append(',');
            list.append('{');
            boolean first = true;
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!first) list.append(',');
                first = false;
                list.append(q(e.getKey())).append(':').append(q(e.getValue()));
            }
            list.append(first ? "" : ",").append("\"time\":").append(q(r.time)).append('}');
        }
        return "{\"error\":\"0\",\"msg\":\"ok\",\"count\":" + n + ",\"list\":[" + list + "]}";
    }

    private void upload(HttpExchange ex, Map<String, String> params, String ctype, byte[] body) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!m.find()) {
            send(ex, 400, "text/plain; charset=utf-8", "no boundary".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] fileBytes = null;
        String fileName = null, fileType = null, fileField = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            start = skipCrlf(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (hdrEnd < 0 || hdrEnd > end) {
                hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sep = 2;
            }
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                int dataStart = hdrEnd + sep;
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                byte[] data = java.util.Arrays.copyOfRange(body, Math.min(dataStart, end), end);
                if (filename != null) {
                    if (fileBytes == null) {
                        fileBytes = data;
                        fileName = filename;
                        fileField = name;
                        Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                        fileType = t.find() ? t.group(1).trim() : null;
                    }
                } else if (name != null) {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        if (fileBytes == null) {
            send(ex, 400, "text/plain; charset=utf-8", "no file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String stored;
        synchronized (this) {
            String base = fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            if (base.isEmpty() || base.startsWith(".")) base = "file" + base;
            long id = nextId;
            stored = "uploads/" + id + "_" + base;
            files.put(stored, fileBytes);
            fileTypes.put(stored, fileType != null ? fileType : typeOf(stored, fileBytes));
            Map<String, String> p = new LinkedHashMap<>(params);
            p.put("name", stored);
            p.put("filename", fileName);
            p.put("field", fileField == null ? "" : fileField);
            p.put("size", String.valueOf(fileBytes.length));
            p.put("content_type", fileTypes.get(stored));
            logRec("upload", p);
        }
        send(ex, 200, "text/plain; charset=utf-8", stored.getBytes(StandardCharsets.UTF_8));
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        byte[] data;
        String type;
        name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        synchronized (this) {
            data = files.get(name);
            type = fileTypes.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("no upload " + name).getBytes(StandardCharsets.UTF_8));
        } else if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, type, data);
        }
    }

    // ---------------------------------------------------------------- reading rules

    private static final Pattern KEY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:");
    private static final Pattern TYPE = Pattern.compile("\"(?:type|kind)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** the kind of a reading from its "kind"/"type" value, else its JSON keys (see the header) */
    static String kindOf(String json) {
        if (json == null) return "other";
        List<String> named = new ArrayList<>();
        Matcher t = TYPE.matcher(json);
        while (t.find()) named.add(t.group(1).toLowerCase(Locale.ROOT));
        if (!named.isEmpty()) return kindOfWords(named); // a named kind decides alone (sport: other)
        List<String> keys = new ArrayList<>();
        Matcher m = KEY.matcher(json);
        while (m.find()) keys.add(m.group(1).toLowerCase(Locale.ROOT));
        return kindOfWords(keys);
    }

    private static String kindOfWords(List<String> keys) {
        for (String k : keys) if (k.contains("sleep")) return "sleep";
        for (String k : keys)
            if (k.equals("bphp") || k.equals("bplp") || k.equals("bp") || k.equals("sbp") || k.equals("dbp")
                    || k.equals("systolic") || k.equals("diastolic") || k.contains("pressure")) return "mmhg";
        for (String k : keys) if (k.equals("bo") || k.equals("spo2") || k.contains("oxygen")) return "spot";
        for (String k : keys)
            if (k.equals("hrrate") || k.equals("hr") || k.equals("bpm") || k.contains("heart")) return "bpm";
        for (String k : keys) if (k.equals("tnum") || k.contains("temp")) return "tp";
        return "other";
    }

    /** the device a reading is from (see the header) */
    static String deviceOf(Map<String, String> p) {
        String name = p.getOrDefault("device_name", "");
        if ("quaridor".equals(p.get("equipment")) && (name.isEmpty() || "manual".equals(name))) {
            if ("1".equals(p.get("device_number"))) return "bp_a223";
            if ("2".equals(p.get("device_number"))) return "tp";
        }
        return name;
    }

    // ---------------------------------------------------------------- helpers

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String k = e < 0 ? pair : pair.substring(0, e);
            String v = e < 0 ? "" : pair.substring(e + 1);
            into.put(dec(k), dec(v));
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' : keep it as sent
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static String headerParam(String headers, String name) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        if (m.find()) return m.group(1);
        m = Pattern.compile("(?i)[;\\s]" + name + "=([^;\\s]+)").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String typeOf(String name, byte[] b) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png") || (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P')) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8))
            return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    /** a JSON string literal */
    static String q(String s) {
        if (s == null) return "\"\"";
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** the stored reading as JSON: its text when it is an object or array, else a string */
    private static String jsonOrString(String s) {
        if (s == null) return "null";
        String t = s.trim();
        if ((t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"))) return t;
        return q(s);
    }
}
