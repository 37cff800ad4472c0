/*
 * Runnable that sends a push event to the Dart side: type 0 invokes tokenRefreshed and type 1
 * invokes alertReceived on the static PushNotifications.messagingRegistry channel, with no
 * arguments and no reply handler.
 */
package app.tortemex.bridge;

import io.flutter.plugin.common.MethodChannel;

/** Sends a push event over the messaging channel, chosen by event type. */
public final class EventDispatcher implements Runnable {
    public final int eventType;

    public EventDispatcher(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public final void run() {
        // Any other type does nothing.
        switch (eventType) {
            case 0:
                MethodChannel messagingRegistry = PushNotifications.messagingRegistry;
                // While the static channel is unset, the event is dropped rather than queued.
                if (messagingRegistry != null) {
                    messagingRegistry.invokeMethod("tokenRefreshed", null, null);
                }
                break;
            case 1:
                MethodChannel messagingRegistry2 = PushNotifications.messagingRegistry;
                if (messagingRegistry2 != null) {
                    messagingRegistry2.invokeMethod("alertReceived", null, null);
                }
                break;
        }
    }
}
