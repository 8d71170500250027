/*
 * Shows a two-button dialog: cancel only dismisses it, and confirm opens this app's system details
 * settings page and then dismisses the dialog.
 */
package libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 提示去本应用的详情设置页开启权限
 */
public class goAppDetailSettingIntent {
    private Context context;

    public goAppDetailSettingIntent(Context context_){
        context = context_;
    }

    //弹出提示，确定则打开本应用的详情设置页，取消则关闭提示
    public void confirm(String message){
        final AlertDialog alerts=new AlertDialog.Builder(context).create();
        alerts.setTitle("权限设置");
        alerts.setMessage(message);
        alerts.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerts.dismiss();
            }
        });
        alerts.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package URI selects this app's own entry in system settings.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                // NEW_TASK lets the page start even when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                alerts.dismiss();
            }
        });
        alerts.show();
    }
}
