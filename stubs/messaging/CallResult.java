package messaging;

/** Stand-in for the engine's answer to a request. */
public interface CallResult {
    void complete(Object result);
}
