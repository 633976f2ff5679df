/*
 * Sets the owner's start and end uptime from now and the player's duration; AudioMedia.start calls
 * it directly.
 */
package app.media;

import android.media.MediaPlayer;
import android.os.SystemClock;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioMedia owner;

    public AudioPreparedListener(AudioMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        MediaWidget widget = owner;
        long now = SystemClock.uptimeMillis();

        // A 30000 ms file prepared at uptime 1000 gives an end of 31000.
        long end = now + mp.getDuration();

        widget.startUptimeMillis = now;
        widget.endUptimeMillis = end;
    }
}
