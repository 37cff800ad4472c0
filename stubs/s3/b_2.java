/* Stand-in for Flutter's generated plugin registrant: this build has no plugins to register. */
package s3;

import z4.c_2;

public final class b_2 {
    public static void Q(c_2 engine) {
    }
}
