/* Stand-in for Flutter's FlutterFragment; `b0.g` is set when its engine came from a host. */
package y4;

public class k_2 {
    public final Delegate b0 = new Delegate();

    public static final class Delegate {
        public boolean g;
    }
}
