/* Stand-in for Flutter's FlutterFragment; `delegate.isFlutterEngineFromHost` is set when its
 * engine came from a host. */
package io.flutter.embedding.android;

import androidx.fragment.app.Fragment;

public class FlutterFragment extends Fragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean isFlutterEngineFromHost;
    }
}
