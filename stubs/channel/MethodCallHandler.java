/* Stand-in for the engine's method-call handler. */
package channel;

import call.MethodCall;
import result.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
