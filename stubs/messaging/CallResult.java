/* Stand-in for the engine's answer to a request. */
package messaging;

public interface CallResult {
    void complete(Object result);
}
