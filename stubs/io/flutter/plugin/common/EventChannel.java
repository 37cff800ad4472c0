/* Stand-in for Flutter's event channel on a messenger. */
package io.flutter.plugin.common;

public final class EventChannel {
    public StreamHandler streamHandler;

    public EventChannel(BinaryMessenger messenger, String name) {
        // Registers itself here on construction; Flutter's EventChannel registers only in
        // setStreamHandler.
        messenger.channels.put(name, this);
    }

    public void setStreamHandler(StreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
