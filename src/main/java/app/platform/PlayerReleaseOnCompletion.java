/*
 * Releases the MediaPlayer as soon as playback completes, after which that player can no longer be
 * used.
 */
package app.platform;

import android.media.MediaPlayer;

public final class PlayerReleaseOnCompletion implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
    }
}
