/* Stand-in for Flutter's binary messenger together with the Dart side of it: Dart's calls,
 * listens and cancels go to the channels registered here, and every reply, event and method
 * that the app invokes on Dart is written to `log`, one line each. */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    public final Map<String, Object> channels = new HashMap<>();
    public final List<String> log = new ArrayList<>();

    public void call(String channel, String method, Object arguments) {
        String prefix = "reply " + channel + " " + method + " ";
        MethodChannel.Result reply = new MethodChannel.Result() {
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
        Object target = channels.get(channel);
        if (!(target instanceof MethodChannel) || ((MethodChannel) target).handler == null) {
            reply.notImplemented();
        } else {
            ((MethodChannel) target).handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    public void listen(String channel) {
        EventChannel.EventSink sink = event -> log.add("event " + channel + " " + event);
        ((EventChannel) channels.get(channel)).streamHandler.onListen(null, sink);
    }

    public void cancel(String channel) {
        ((EventChannel) channels.get(channel)).streamHandler.onCancel(null);
    }
}
