/*
 * Shows the band help page bundled in the app's assets inside the shared web view layout, and
 * closes when the back button in the top bar is tapped.
 */
package com.lorretra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.TangJian.TelteTec.R;

/*
      手环帮助界面：显示 lorretra/help.html，返回键或顶栏返回关闭
*/
public class help extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_box);
        findViewById(R.id.topbar_back).setOnClickListener(this);
        // The page loads from local assets, so the progress bar stays hidden.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        WebView box = findViewById(R.id.WebView);
        box.getSettings().setDefaultTextEncodingName("utf-8");
        // Links on the page open in the same view.
        box.setWebViewClient(new WebViewClient());
        box.loadUrl("file:///android_asset/lorretra/help.html");
    }

    @Override
    public void onClick(View v) {
        // Only the top bar's back button is handled; other ids are ignored.
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            default:
                break;
        }
    }
}
