package app.media;

/**
 * Data set views are always shown from the cached file, which is prepared with 5.
 */
public final class DataSetViewMedia extends WebViewMedia {
    @Override
    public final void markReady() {
        ready = true;
        prepareCachedFile(5);
    }
}
