/*
 * Checks, under Robolectric, that every asset the Java sources load exists and that each page
 * agrees with the screens that use it. Asset paths come from file URLs and openFd calls in the
 * sources, the first PAGES column and the setting page's set calls. For each PAGES row, the listed
 * sources must call only JavaScript functions the page defines, and the page must name its bridge.
 * Each bridge method it lists must be called by the page and declared public in those sources.
 */
package com.Teltetec;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every asset the code loads is built; each page defines what its screen calls on it. */
@RunWith(RobolectricTestRunner.class)
public class AssetPagesTest {
    /**
     * Relative path, so the tests must run with the module root as the working directory.
     */
    static final Path SRC = Paths.get("src/main/java");

    // page | screen sources: the page defines each "javascript:f(" they call | more functions
    // it defines | its bridge | bridge methods it calls (each declared in those sources)
    static final String[][] PAGES = {
        {"index3/index.html", "com/Teltetec/webview_box_index libs/drwebview", "", "jstojava",
            "goY getLocation_2 is_open_gps check_gps logout home mygetVersionName setdiqu"},
        {"lorretra/sport_data.html", "com/lorretra/sdktest/lorretra_main com/lorretra/libs/drwebview_lorretra", "", "jstojava2",
            "all_update_date get_sportget_sport synctime get_heart_rate get_heart_rate_history get_bp get_bo get_sleep"
            + " run_heart_rate run_bp get_heart_rate_data get_bp_data get_bo_data get_sleep_data tongji gosetting gorun"
            + " reconnect setting_bind2 goback bind goY gourl2 textbox copy share reload"},
        {"v3/index.html", "com/v3/ConnectActivity com/v3/drwebview_v3", "", "jstojava2",
            "sync_data alarmClocks notification find_wristband camera_control run_heart_rate run_bp stop_bp get_heart_rate_data get_bp_data get_bo_data get_sleep_data"
            + " manual_upload reconnect setting_bind2 reload goback goY gorun gosetting bind share gourl2 textbox copy"},
        {"lorretra/setting.html", "com/lorretra/setting", "", "jstojava",
            "set setting_set_measure_unit setting_device_light setting_set_wrist_on_off setting_set_jiuzuo"
            + " setting_set_phone setting_set_phone_stop setting_set_sms setting_set_sms_stop setting_set_diu"
            + " set_find_device set_user_info set_camera_notify setting_bind2 get_set_phone get_set_sms"
            + " get_set_jiuzuo get_set_diu get_set_bs"},
        {"lorretra/setting_set_hour_unit.html", "com/lorretra/setting", "", "jstojava", "setting_set_hour_unit"},
        {"quaridor/tp.html", "com/quaridor/tp", "", "jstojava", "manual_upload go_shop shuoming goback"},
        {"quaridor/bp_a223.html", "com/quaridor/bp_a223", "", "jstojava", "manual_upload go_shop shuoming bind goback"},
        {"quaridor/bp_a223_bind.html", "com/quaridor/bp_a223_bind", "", "jstojava", "saoma bind_ unbind goback"},
        {"quaridor/shuoming.html", "com/quaridor/bp_a223_shuoming", "", "jstojava", "goback"},
        {"quaridor/shuoming2.html", "com/quaridor/bp_tp_shuoming", "", "jstojava", "goback"},
        {"sport/start_video.html", "com/Teltetec/webview_box_sports_video", "post_back", "jstojava",
            "start_down stop_down is_files set_video if_nice if_nice_ sendPost goback"},
        {"templates/error/404.html", "libs/drwebview", "", "jstojava", "goback"},
    };

    static final Pattern ASSET_URL = Pattern.compile("file:///android_asset/([\\w/.-]+\\.\\w+)");
    static final Pattern OPEN_FD = Pattern.compile("getAssets\\(\\)\\.openFd\\(\"([^\"]+)\"\\)");
    /**
     * Captures the called function name, allowing an optional "try {" before it.
     */
    static final Pattern JS_CALL = Pattern.compile("javascript:\\s*(?:try\\s*\\{\\s*)?([A-Za-z_]\\w*)\\s*\\(");
    /**
     * Captures the ac in each 'set','ac' call in the settings page.
     */
    static final Pattern SET_AC = Pattern.compile("'set','(\\w+)'");

    @Test
    public void everyLoadedAssetIsBuilt() throws Exception {
        Set<String> paths = new TreeSet<>();
        try (Stream<Path> files = Files.walk(SRC)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String java = read(f);
                collect(ASSET_URL, java, paths, "%s");
                collect(OPEN_FD, java, paths, "%s");
            }
        }
        // Every listed page is checked even if no source names its URL literally.
        for (String[] row : PAGES) paths.add(row[0]);
        // setting.java's set(ac) loads lorretra/<ac>.html for each ac the settings page passes
        collect(SET_AC, asset("lorretra/setting.html"), paths, "lorretra/%s.html");
        List<String> missing = new ArrayList<>();
        for (String p : paths) {
            try {
                // A missing asset throws IOException, which is recorded; any other exception fails
                // the test at once.
                asset(p);
            } catch (java.io.IOException e) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) fail("missing assets: " + missing);
    }

    @Test
    public void pagesMatchTheirScreens() throws Exception {
        List<String> problems = new ArrayList<>();
        for (String[] row : PAGES) {
            String page = asset(row[0]);
            StringBuilder java = new StringBuilder();
            for (String s : row[1].split(" ")) java.append(read(SRC.resolve(s + ".java")));
            Set<String> functions = new TreeSet<>();
            // Templates pages skip this check, so shared drwebview calls are not required on the
            // error page.
            if (!row[0].startsWith("templates/")) collect(JS_CALL, java.toString(), functions, "%s");
            // Splitting an empty column yields one "", which is skipped.
            for (String f : row[2].split(" ")) if (!f.isEmpty()) functions.add(f);
            for (String f : functions) {
                // A function counts as defined only in the form "function name(".
                if (!page.matches("(?s).*function\\s+" + f + "\\s*\\(.*")) problems.add(row[0] + " lacks " + f);
            }
            // Word boundaries stop a longer name such as jstojava2 from satisfying jstojava.
            if (!page.matches("(?s).*\\b" + row[3] + "\\b.*")) problems.add(row[0] + " never names " + row[3]);
            for (String m : row[4].split(" ")) {
                // A method counts as called if the page quotes its name or calls it as ".name(".
                if (!page.contains("'" + m + "'") && !page.contains("." + m + "(")) problems.add(row[0] + " never calls " + m);
                // The method must be declared public with a simple return type in one of the row's
                // sources.
                if (!java.toString().matches("(?s).*public\\s+[\\w\\[\\]<>]+\\s+" + m + "\\s*\\(.*")) {
                    problems.add(row[0] + " calls " + m + ", which " + row[1] + " does not declare");
                }
            }
        }
        if (!problems.isEmpty()) fail(String.join("\n", problems));
    }

    static String asset(String p) throws Exception {
        // Reads through the Robolectric application's assets, the same path the app uses at run
        // time.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(p)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String read(Path f) throws java.io.IOException {
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }

    static void collect(Pattern p, String text, Set<String> into, String format) {
        // Each first group is put through format, so "%s" keeps the match and "lorretra/%s.html"
        // builds a page path.
        for (var m = p.matcher(text); m.find(); ) into.add(String.format(format, m.group(1)));
    }
}
