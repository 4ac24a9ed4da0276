/*
 * Turns a message into an IllegalArgumentException or an IllegalStateException and throws it.
 */
package logging;

/**
 * Throws the error that a failed check describes; callers rely on it never returning normally.
 */
public final class Logger {

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The message is the prefix followed by the value as text: a prefix of bad: and a value of 7
     * give bad: 7, and a null value gives bad: null.
     */
    public static void failWith(Object value, String prefix) {
        throw new IllegalArgumentException(prefix + value);
    }
}
