/* Stand-in for the engine's method result: how a call from the Dart side is answered. */
package result;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
