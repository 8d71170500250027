package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.TangJian.TelteTec.R;
import com.Teltetec.index;
import com.Teltetec.webview_box_index;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import site.SiteServer;

/**
 * The README's start command: Robolectric plays the host's part. It launches com.Teltetec.index
 * as Android launches the app, lets the splash timer run, and prints what the splash showed and
 * which screen and URL came next, with the health-site stand-in running on this machine.
 * Not part of the test suite (surefire excludes it); run with `mvn -q test -Dtest=start.StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteServer.start_from_setting();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<index> splash = Robolectric.buildActivity(index.class, launch).setup();
        index activity = splash.get();
        TextView count = activity.findViewById(R.id.daoshu_text);
        TextView version = activity.findViewById(R.id.versionName);
        System.out.println("splash: countdown " + count.getText() + ", " + version.getText());

        // the splash counts down on a Timer thread and posts to the main looper
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("splash finished: " + activity.isFinishing() + ", next screen: " + next.getComponent().getClassName());

        webview_box_index home = Robolectric.buildActivity(webview_box_index.class, next).setup().get();
        WebView web = home.findViewById(R.id.WebView);
        System.out.println("home page: " + shadowOf(web).getLastLoadedUrl());
    }
}
