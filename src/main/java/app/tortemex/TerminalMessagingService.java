/*
 * Turns an incoming FCM message into a notification that opens MainActivity, and stores refreshed
 * tokens. When the string data map is absent it is rebuilt from the raw bundle. The map is then
 * checked by PushNotifications.isValidPayload, and a title and body within length limits are
 * required before anything is posted. Selected payload keys travel as intent extras, the sound key
 * picks the channel, and the id key sets both the notification tag and the request code. After a
 * notification is posted, or a token saved, an EventDispatcher is posted to the main handler.
 */
package app.tortemex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;

import app.tortemex.bridge.EventDispatcher;
import app.tortemex.bridge.PushNotifications;
import app.tortemex.bridge.PushRegistrar;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives FCM messages and posts them as notifications that open {@link MainActivity}; stores
 * refreshed registration tokens.
 */
public final class TerminalMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // The raw bundle feeds both the rebuilt data map and the lazily parsed notification.
        Bundle messageData = message.bundle;
        Context applicationContext = getApplicationContext();
        // Collect the string data entries, leaving out FCM's reserved keys.
        if (message.data == null) {
            ArrayMap<String, String> dataMap = new ArrayMap<>(0);
            for (String key : messageData.keySet()) {
                Object value = messageData.get(key);
                // Values that are not strings are skipped.
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        dataMap.put(key, stringValue);
                    }
                }
            }
            // Cached on the message so later reads reuse it.
            message.data = dataMap;
        }
        Map<String, String> data = new HashMap<>(message.data);
        // An invalid payload is dropped silently: no notification and no event.
        if (!PushNotifications.isValidPayload(data)) {
            return;
        }
        // Channels are created before the channel id below is used.
        PushNotifications.createChannels(applicationContext);
        if (message.notification == null && NotificationParams.isNotification(messageData)) {
            message.notification = new RemoteMessage.Notification(new NotificationParams(messageData));
        }
        RemoteMessage.Notification notification = message.notification;
        String title = notification != null ? notification.title : null;
        // A missing title ends handling without a notification.
        if (title == null) {
            return;
        }
        // Once message.notification is set above, this check is skipped and the cached
        // notification is reused.
        if (message.notification == null && NotificationParams.isNotification(messageData)) {
            message.notification = new RemoteMessage.Notification(new NotificationParams(messageData));
        }
        RemoteMessage.Notification cachedNotification = message.notification;
        String body = cachedNotification != null ? cachedNotification.body : null;
        if (body == null) {
            return;
        }
        // A 121-character title drops the message, while a body of exactly 512 characters still
        // passes.
        if (title.length() > 120 || body.length() > 512) {
            return;
        }
        // With notifications disabled for the app, nothing is built or posted.
        if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
            return;
        }
        // An existing MainActivity is reused instead of a new one being stacked.
        Intent intent = new Intent(applicationContext, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Only whitelisted payload keys are forwarded to the activity.
            if (Arrays.asList(new String[]{"id", "symbol", "resolution", "environment"}).contains(key)) {
                intent.putExtra(key, value);
            }
        }
        intent.putExtra("title", title).putExtra("body", body);
        // The same id always gives the same code; for id "42" it is 52*31+50 = 1662.
        int requestCode = data.get("id").hashCode();

        // A later message with the same request code replaces the earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                applicationContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A missing or unmapped sound gives null, so the channel becomes hl_alert_default.
        String soundName = PushNotifications.soundNames.get(data.get("sound"));
        String channelId = "hl_alert_".concat(soundName == null ? "default" : soundName);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                applicationContext, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_terminal);
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(body);
        builder.setStyle(bigText);
        builder.setContentIntent(pendingIntent);
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notif = builder.build();

        try {
            // Tag and code together identify the notification, so a repeated id replaces the one
            // already shown.
            NotificationManagerCompat.from(applicationContext).notify(data.get("id"), requestCode, notif);
        } catch (SecurityException unused) {
            // Posting was refused; the message is dropped.
            return;
        }
        // Event 1 goes out only after the notification was posted.
        PushNotifications.mainHandler.post(new EventDispatcher(1));
    }

    @Override
    public final void onNewToken(String token) {
        Context applicationContext = getApplicationContext();
        try {
            // If saving throws, the method returns and no event is posted.
            PushRegistrar.INSTANCE.saveToken(applicationContext, token);
        } catch (Exception unused) {
            return;
        }
        // Event 0 signals the new token on the main handler.
        PushNotifications.mainHandler.post(new EventDispatcher(0));
    }
}
