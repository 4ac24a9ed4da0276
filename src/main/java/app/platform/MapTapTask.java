/*
 * Posted task that forwards tap coordinates to the channel as "mapTap", with a map holding lat and
 * lng.
 */
package app.platform;

import maps.MapArgs;
import pairs.KeyValue;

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
        // The bridge checks disposed before posting, but the view can be disposed before this task
        // runs.
        if (owner.disposed) {
            return;
        }

        owner.channel.invokeMethod("mapTap", MapArgs.mapOf(new KeyValue("lat", lat), new KeyValue("lng", lng)), null);
    }
}
