package app.media;

/**
 * Represents a PreNavigate media item
 */
public final class PreNavigateMedia extends WebViewMedia {
    /**
     * When true, markReady sets isPreNavigate to 1, so markFinished loads the page before start.
     */
    public final boolean preNavigate2;

    public PreNavigateMedia() {
        this.preNavigate2 = false;
    }

    public PreNavigateMedia(boolean preNavigate2) {
        this.preNavigate2 = preNavigate2;
    }

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void markReady() {
        this.ready = true;

        if (preNavigate2) {
            options.put("isPreNavigate", "1");
        }

        this.transparent = (options.getInt(1, "transparency") == 1);

        // Served from the local web server and refetched every 5 minutes unless updateInterval
        // says otherwise.
        prepareCachedFile(5);
    }
}
