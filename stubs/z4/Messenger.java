/* Stand-in for Flutter's binary messenger together with the Dart side of it: Dart's calls,
 * listens and cancels go to the channels registered here, and every reply, event and method
 * that the app invokes on Dart is written to `log`, one line each. */
package z4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calls.BridgeCall;
import channels.ConnectivitySink;
import channels.RegistrationCallback;
import j5.i_2;

public final class Messenger {
    public final Map<String, i_2> channels = new HashMap<>();
    public final List<String> log = new ArrayList<>();

    public void call(String channel, String method, Object arguments) {
        String prefix = "reply " + channel + " " + method + " ";
        RegistrationCallback reply = new RegistrationCallback() {
            @Override
            public void success(Object result) {
                log.add(prefix + "success " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                log.add(prefix + "error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                log.add(prefix + "notImplemented");
            }
        };
        i_2 target = channels.get(channel);
        if (target == null || target.handler == null) {
            reply.notImplemented();
        } else {
            target.handler.onMethodCall(new BridgeCall(method, arguments), reply);
        }
    }

    public void listen(String channel) {
        ConnectivitySink sink = event -> log.add("event " + channel + " " + event);
        channels.get(channel).streamHandler.onListen(null, sink);
    }

    public void cancel(String channel) {
        channels.get(channel).streamHandler.onCancel(null);
    }
}
