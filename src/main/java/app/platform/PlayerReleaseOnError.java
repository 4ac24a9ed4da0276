/*
 * Releases the MediaPlayer on any error and returns true, marking the error handled so Android
 * does not then call the completion listener.
 */
package app.platform;

import android.media.MediaPlayer;

public final class PlayerReleaseOnError implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mediaPlayer.release();
        return true;
    }
}
