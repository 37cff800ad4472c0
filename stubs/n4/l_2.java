/* Stand-in for Firebase's RemoteMessage.Notification: `a_3` is the title, `b` the body. */
package n4;

import p4.c_2;

public final class l_2 {
    public final String a_3;
    public final String b;

    public l_2(c_2 params) {
        a_3 = params.a("title");
        b = params.a("body");
    }
}
