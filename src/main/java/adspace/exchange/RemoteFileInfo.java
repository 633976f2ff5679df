/*
 * Holds the HEAD size, with 0 meaning no Content-Length, and the etag, which may be null.
 */
package adspace.exchange;

public final class RemoteFileInfo {
    public final long contentLength;
    public final String etag;

    public RemoteFileInfo(final long contentLength, final String etag) {
        this.contentLength = contentLength;
        this.etag = etag;
    }
}
