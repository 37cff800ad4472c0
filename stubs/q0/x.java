/* Stand-in for androidx's FragmentActivity, as the Flutter host reaches it: an Activity whose
 * fragment manager `p` finds fragments by tag. */
package q0;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class x extends Activity {
    public final Fragments p = new Fragments();

    public static final class Fragments {
        public final Map<String, Object> byTag = new HashMap<>();

        public Object D(String tag) {
            return byTag.get(tag);
        }
    }
}
