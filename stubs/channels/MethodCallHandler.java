/* Stand-in for Flutter's MethodChannel.MethodCallHandler. */
package channels;

import calls.BridgeCall;

public interface MethodCallHandler {
    void onMethodCall(BridgeCall call, RegistrationCallback result);
}
