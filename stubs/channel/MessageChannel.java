/* Stand-in for the engine's event sink: each event goes to the Dart side on the named channel. */
package channel;

import java.util.Arrays;

public final class MessageChannel {
    public final Messenger messenger;
    public final String name;

    public MessageChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void success(Object event) {
        messenger.send(name, "success", event);
    }

    public void error(String code, String message) {
        messenger.send(name, "error", Arrays.asList(code, message));
    }
}
