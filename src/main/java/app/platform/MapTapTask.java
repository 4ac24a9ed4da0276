package app.platform;

import channel.CallChannel;
import maps.MapArgs;
import pairs.KeyValue;

/**
 * Forwards one tap's coordinates to the channel on the thread it was posted to.
 */
public final class MapTapTask implements Runnable {
    public final NeshanMapView owner;
    public final double lat;
    public final double lng;

    public MapTapTask(NeshanMapView owner, double lat, double lng) {
        this.owner = owner;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void run() {
        NeshanMapView owner = this.owner;
        // Disposal is checked again because the view can be disposed between posting and running.
        if (owner.disposed) {
            return;
        }

        CallChannel channel = owner.channel;
        KeyValue[] entries = new KeyValue[2];
        Double lat = this.lat;
        entries[0] = new KeyValue("lat", lat);
        Double lng = this.lng;
        entries[1] = new KeyValue("lng", lng);
        // The channel receives a map with keys lat and lng.
        channel.invokeMethod("mapTap", MapArgs.mapOf(entries), null);
    }
}
