package app.media;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import logging.Blacklist;

/**
 * This class deals with videos directly referenced by a uri
 */
public final class UriMedia extends ExoVideoMedia {
    /**
     * The blacklist is checked on every call, so a uri blacklisted after markReady stops the
     * widget playing.
     */
    @Override
    public final boolean isPlayable() {
        if (!isReady()) {
            return false;
        }

        // For streams, we fail if the url is black listed.
        return !Blacklist.isBlacklisted(options.getOption("uri"));
    }

    @Override
    public final void markReady() {
        super.markReady();

        try {
            // The uri option is URL-decoded first. UTF-8 is always supported, so the not-ready
            // branch is not reached in practice.
            uri = Uri.parse(URLDecoder.decode(options.getOption("uri"), "UTF-8"));
            setReady(true);
        } catch (UnsupportedEncodingException e) {
            setReady(false);
        }
    }
}
