/* Stand-in for Flutter's generated plugin registrant: this build has no plugins to register. */
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    public static void registerGeneratedPlugins(FlutterEngine engine) {
    }
}
