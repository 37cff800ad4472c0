/* Stand-in for Flutter's FlutterFragmentActivity: onCreate adds its fragment under
 * "flutter_fragment", creates an engine and hands it to configureFlutterEngine. */
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    protected FlutterFragment flutterFragment;
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterFragment = new FlutterFragment();
        getSupportFragmentManager().beginTransaction().add(flutterFragment, "flutter_fragment").commitNow();
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
