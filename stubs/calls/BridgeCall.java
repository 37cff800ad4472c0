/* Stand-in for Flutter's MethodCall: a method name and its arguments. */
package calls;

import java.util.Map;

public final class BridgeCall {
    public final String method;
    public final Object arguments;

    public BridgeCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
