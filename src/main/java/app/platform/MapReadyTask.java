package app.platform;

/**
 * Mode 0 rebuilds the WebView; any other mode reports mapReady.
 */
public final class MapReadyTask implements Runnable {
    public final int mode;
    public final NeshanMapView owner;

    public MapReadyTask(NeshanMapView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Recreates the WebView, then clears the error flag.
                try {
                    if (!owner.disposed) {
                        owner.recreateWebView(true);
                    }
                } finally {
                    owner.errorReported = false;
                }
                return;
            }
            default: {
                // Tells the channel that the map is ready.
                // A disposed view sends nothing.
                if (!owner.disposed) {
                    owner.channel.invokeMethod("mapReady", Boolean.TRUE, null);
                }
                return;
            }
        }
    }
}
