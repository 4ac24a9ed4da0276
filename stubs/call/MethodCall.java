/* Stand-in for the engine's method call: a method name and its arguments map. */
package call;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        // A JSONObject argument throws here, unlike the engine's MethodCall, which reads it.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
