/* Stand-in for Flutter's MethodChannel.Result: the one answer to a method call. */
package channels;

public interface RegistrationCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
