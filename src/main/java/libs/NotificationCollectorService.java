/*
 * Passes message-category notifications to the band screen; all others are ignored.
 */
package libs;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.lorretra.sdktest.lorretra_main;

/**
 * 通知监听：收到短信等消息类通知时，把发送人（标题）和内容交给手环页面 set_sms（是否推送由短信开关决定）
 */
public class NotificationCollectorService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // Notifications are dropped when no band screen instance exists yet.
        if (!Notification.CATEGORY_MESSAGE.equals(notification.category) || lorretra_main.getObj() == null) {
            return;
        }
        Bundle extras = notification.extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        // Only notifications that have both a title and text are forwarded.
        if (title != null && text != null) {
            lorretra_main.getObj().set_sms(title.toString(), text.toString());
        }
    }
}
