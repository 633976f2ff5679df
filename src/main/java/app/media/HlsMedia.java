/*
 * Plays an HLS stream through the ExoVideoMedia base; markReady decodes the "uri" option as UTF-8
 * into the stream address, and isPlayable needs readiness and a non-blacklisted option.
 */
package app.media;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import logging.Blacklist;

public final class HlsMedia extends ExoVideoMedia {
    @Override
    public final boolean isPlayable() {
        if (!isReady()) {
            return false;
        }
        // Checks the undecoded option value, not this.uri.
        return !Blacklist.isBlacklisted(options.get("uri"));
    }

    @Override
    public final void markReady() {
        super.markReady();
        try {
            this.uri = Uri.parse(URLDecoder.decode(options.get("uri"), "UTF-8"));
            this.retryOnTimeout = true;
            this.setReady(true);
        } catch (UnsupportedEncodingException e) {
            this.setReady(false);
        }
    }
}
