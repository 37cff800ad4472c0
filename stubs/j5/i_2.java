/* Stand-in for Flutter's method channel (kind 1) and event channel (kind 0) on a messenger. */
package j5;

import channels.MethodCallHandler;
import channels.NotificationRegistry;
import channels.RegistrationCallback;
import channels.StreamHandler;
import z4.Messenger;

public final class i_2 implements NotificationRegistry {
    public final Messenger messenger;
    public final String name;
    public final int kind;
    public MethodCallHandler handler;
    public StreamHandler streamHandler;

    public i_2(Messenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
        messenger.channels.put(name, this);
    }

    public void b(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void c(StreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    @Override
    public void invokeMethod(String method, Object arguments, RegistrationCallback callback) {
        messenger.log.add("invoke " + name + " " + method + " " + arguments);
    }
}
