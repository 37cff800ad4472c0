/* Stand-in for Flutter's FlutterFragmentActivity: onCreate adds its fragment under
 * "flutter_fragment", creates an engine and hands it to g (configureFlutterEngine). */
package y4;

import android.os.Bundle;

import z4.c_2;

public class l_2 extends q0.x {
    public k_2 C;
    public c_2 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        C = new k_2();
        p.byTag.put("flutter_fragment", C);
        engine = new c_2();
        g(engine);
    }

    public void g(c_2 flutterEngine) {
    }
}
