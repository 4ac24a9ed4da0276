/* Stand-in for the engine's standard message codec; the stand-in messenger passes values as they are. */
package channel;

public final class ChannelCodec {
    public static final ChannelCodec INSTANCE = new ChannelCodec();
}
