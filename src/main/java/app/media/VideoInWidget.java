package app.media;

/**
 * The video input of a display whose maker provides one (AppStatus.isVideoInSupported). Its
 * inputs are passthrough TV inputs like a TV's, so it tunes and shows them as TvMedia does, and
 * plays once the requested source was found, whether or not the device reports itself as a TV.
 */
public final class VideoInWidget extends TvMedia {
    @Override
    public final boolean isPlayable() {
        return isReady();
    }
}
