/*
 * One static slot, null until something assigns it.
 */
package text;

/** The shared codec that a Table makes once. */
public final class TextCodec {
    public static TextCodec instance;
}
