/*
 * Holds a native pointer as a long for BaseDecoder to keep for header reports.
 */
package callback;

/** The engine's image generator that a decoded header is reported to. */
public final class DecodeTarget {
    public final long nativePointer;

    public DecodeTarget(long nativePointer) {
        this.nativePointer = nativePointer;
    }
}
