/* Stand-in for androidx's NotificationCompat.Builder, handing on to Notification.Builder. */
package t;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class g_2 {
    public final Notification s = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int j;
    private final Context context;
    private final String channelId;
    private f_2 style;
    private boolean autoCancel;

    public g_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Limits a text to NotificationCompat's 5120 characters. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void e(f_2 style) {
        this.style = style;
    }

    public void c(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(s.icon).setContentTitle(e).setContentText(f)
                .setContentIntent(g).setAutoCancel(autoCancel).setPriority(j);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.b));
        }
        return builder.build();
    }
}
