// Plain stand-in for SimpleZXing's camera scanner (com.acker.simplezxing.activity.CaptureActivity),
// which no registry here serves: a screen, built in code, where the user enters the code's text.
// OK returns RESULT_OK with SCAN_RESULT; back returns RESULT_CANCELED.
package com.acker.simplezxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    public static final String SETTING_BUNDLE = "SETTING_BUNDLE";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String KEY_NEED_SCAN_HINT_TEXT = "KEY_NEED_SCAN_HINT_TEXT";

    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle setting = getIntent().getBundleExtra(SETTING_BUNDLE);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // The only setting that means anything without a camera: whether to show the hint.
        if (setting == null || setting.getBoolean(KEY_NEED_SCAN_HINT_TEXT, true)) {
            TextView hint = new TextView(this);
            hint.setText("输入二维码内容");
            box.addView(hint);
        }
        code = new EditText(this);
        code.setSingleLine(true);
        box.addView(code);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, code.getText().toString()));
                finish();
            }
        });
        box.addView(ok);
        setContentView(box);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
