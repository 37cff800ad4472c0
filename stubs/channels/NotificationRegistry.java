/* Stand-in for Flutter's MethodChannel as seen by its callers: invokes a method on Dart. */
package channels;

public interface NotificationRegistry {
    void invokeMethod(String method, Object arguments, RegistrationCallback callback);
}
