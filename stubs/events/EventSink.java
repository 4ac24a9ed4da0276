/* Stand-in for an engine event listener. */
package events;

public interface EventSink {
    void onEvent(int eventId, Object arguments);

    void onReset();
}
