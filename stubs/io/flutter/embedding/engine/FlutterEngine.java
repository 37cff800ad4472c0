/* Stand-in for Flutter's engine: `dartExecutor.binaryMessenger` is its binary messenger, whose
 * other end is Dart. */
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();

    public static final class DartExecutor {
        public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    }
}
