/* Stand-in for Flutter's EventChannel.EventSink. */
package channels;

public interface ConnectivitySink {
    void success(Object event);
}
