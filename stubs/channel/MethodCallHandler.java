package channel;

import call.MethodCall;
import result.MethodResult;

/** Stand-in for the engine's method-call handler. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
