/* Stand-in for Firebase's NotificationParams: the notification fields of a delivered bundle, kept
 * under "gcm.notification." keys. */
package p4;

import android.os.Bundle;

public final class c_2 {
    private static final String PREFIX = "gcm.notification.";
    private final Bundle bundle;

    public c_2(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Whether the bundle carries a notification. */
    public static boolean s(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public String a(String field) {
        return bundle.getString(PREFIX + field);
    }
}
