/*
 * Web page media that, when marked ready, may force pre-navigation, chooses transparency, then
 * caches the page through prepareCachedFile with a 5-minute default update interval, which may set
 * readiness back to false.
 */
package app.media;

/**
 * Represents a PreNavigate media item
 */
public final class PreNavigateMedia extends WebViewMedia {
    public final boolean alwaysPreNavigate;

    public PreNavigateMedia() {
        this.alwaysPreNavigate = false;
    }

    public PreNavigateMedia(boolean alwaysPreNavigate) {
        this.alwaysPreNavigate = alwaysPreNavigate;
    }

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void markReady() {
        this.ready = true;

        // A false flag leaves any configured "isPreNavigate" option untouched.
        if (alwaysPreNavigate) {
            options.put("isPreNavigate", "1");
        }

        this.transparent = (options.getInt(1, "transparency") == 1);

        prepareCachedFile(5);
    }
}
