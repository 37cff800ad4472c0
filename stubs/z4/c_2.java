/* Stand-in for Flutter's engine: `c.k` is its binary messenger, whose other end is Dart. */
package z4;

public final class c_2 {
    public final Executor c = new Executor();

    public static final class Executor {
        public final Messenger k = new Messenger();
    }
}
