/* Stand-in for Firebase's RemoteMessage: `g` is the delivered bundle; `h` (data) and `i`
 * (notification) are filled from it by the service. */
package n4;

import android.os.Bundle;

import java.util.Map;

public final class a0_2 {
    public final Bundle g;
    public Map<String, String> h;
    public l_2 i;

    public a0_2(Bundle bundle) {
        g = bundle;
    }
}
