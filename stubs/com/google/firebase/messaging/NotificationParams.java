/* Stand-in for Firebase's NotificationParams: the notification fields of a delivered bundle, kept
 * under "gcm.notification." keys. */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class NotificationParams {
    private static final String PREFIX = "gcm.notification.";
    private final Bundle bundle;

    public NotificationParams(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Whether the bundle carries a notification. */
    public static boolean isNotification(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public String getString(String field) {
        return bundle.getString(PREFIX + field);
    }
}
