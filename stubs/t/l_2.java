/* Stand-in for androidx's NotificationManagerCompat, handing on to NotificationManager. */
package t;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class l_2 {
    public final NotificationManager b;

    public l_2(Context context) {
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void a(String tag, int id, Notification notification) {
        b.notify(tag, id, notification);
    }
}
