/* Stand-in for androidx's NotificationCompat.BigTextStyle: `b` is the big text. */
package t;

public final class f_2 {
    public CharSequence b;
}
