/* Stand-in for the engine's method channel: one named channel on the messenger. */
package channel;

import result.MethodResult;

public final class CallChannel {
    public final Messenger messenger;
    public final String name;

    /** mode picks the engine's codec; the stand-in passes values as they are. */
    public CallChannel(Messenger messenger, String name, int mode) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Sends a call to the Dart side; the stand-in's Dart side gives no answer to callback. */
    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        messenger.send(name, method, arguments);
    }
}
