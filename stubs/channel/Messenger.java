/*
 * Stand-in for the Flutter engine's binary messenger, with the Dart side at its other end. The
 * Dart side's calls come in through call() and are answered through a Reply; what the app sends
 * the Dart side (method calls and stream events) is kept in sent, in order.
 */
package channel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import call.MethodCall;
import result.MethodResult;

public final class Messenger {
    public final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<Message> sent = new CopyOnWriteArrayList<>();

    /** One message to the Dart side: a method call, or a stream's "success" or "error" event. */
    public record Message(String channel, String method, Object arguments) {
    }

    public void setHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from the Dart side. Like the engine, a handler's exception is answered as an error. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // The engine also sends the exception's stack trace with this error, but this stub
            // sends none.
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    public void send(String channel, String method, Object arguments) {
        sent.add(new Message(channel, method, arguments));
    }

    /** The Dart side's view of one call's answer, which may come later from another thread. */
    public static final class Reply implements MethodResult {
        public final CountDownLatch answered = new CountDownLatch(1);
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        /**
         * A second answer overwrites these fields in this stub, while the engine throws
         * IllegalStateException because a reply was already submitted.
         */
        @Override
        public void success(Object result) {
            value = result;
            answered.countDown();
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            answered.countDown();
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered.countDown();
        }

        public boolean isAnswered() {
            return answered.getCount() == 0;
        }

        public boolean await(long millis) throws InterruptedException {
            return answered.await(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public String toString() {
            if (!isAnswered()) {
                return "(no answer yet)";
            }
            if (notImplemented) {
                return "not implemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
        }
    }
}
