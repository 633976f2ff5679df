/*
 * Turns a MediaPlayer error for an AudioMedia into readable log text, may blacklist the file, and
 * schedules the widget's expiry one second later on its handler. AudioMedia.start also calls
 * onError directly, with a null player, when MediaPlayer.create gives no player.
 */
package app.media;

import android.media.MediaPlayer;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import logging.Blacklist;
import timber.log.Timber;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioMedia owner;

    public AudioErrorListener(AudioMedia owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        AudioMedia asset = owner;
        try {
            // Only the server-died code gets a name; any other what value, MEDIA_ERROR_UNKNOWN
            // included, is logged as Unknown Error.
            String whatIdentifier = "Unknown Error";
            // check what the error is.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                whatIdentifier = "Media Server Died";
            }
            String extraIdentifier;
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    extraIdentifier = "I/O Error";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    extraIdentifier = "Malformed Video";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    extraIdentifier = "Not valid for progressive playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    extraIdentifier = "Timed out preparing";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    extraIdentifier = "Unsupported Codec or Container";
                    break;
                // Unlisted extra codes keep their number, so extra -5 logs as Device Dependent
                // Error Code -5.
                default:
                    extraIdentifier = "Device Dependent Error Code " + extra;
            }
            Timber.tag("XFA:Audio").e("mOnErrorListener: %s", asset.getDescription());
            Timber.tag("XFA:Audio").w("Cannot play audio. Uri=%s. What=%s. Extra=%s", asset.mediaUri.toString(), whatIdentifier, extraIdentifier);

            // Do we need to add this file to the blacklist?
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.blacklistVideo) {
                // A dead media server is not the file's fault, so only other errors blacklist the
                // uri, and only while AppSettings.blacklistVideo is set.
                Blacklist.add(asset.mediaUri.toString(), 2001, 300, "Unsupported Audio. Error: " + whatIdentifier + ", Detail: " + extraIdentifier + ".");
            }

            // Expire after 1 second
            asset.handler.postDelayed(asset.expiryRunnable, 1000L);
        } catch (Exception e) {
            // A failure anywhere above is reported through TaskDispatcher instead of propagating,
            // and the expiry is then not scheduled.
            TaskDispatcher.report(new LogWriter(asset.player.getApplicationContext(), 2, "XFA:Audio", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Exception in onError: "))), true);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
