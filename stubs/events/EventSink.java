package events;

/** Stand-in for an engine event listener. */
public interface EventSink {
    void onEvent(int eventId, Object arguments);

    void onReset();
}
