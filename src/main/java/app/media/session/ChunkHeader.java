/*
 * Immutable holder for a chunk layout (channel count, timescale, chunk size and chunk count) plus
 * a byte array.
 */
package app.media.session;

@Deprecated
public final class ChunkHeader {
    public final int channels;
    public final int timescale;
    public final int chunkSize;
    public final int chunkCount;
    /**
     * The array reference is kept as passed, so later changes the caller makes to it show through
     * here.
     */
    public final byte[] data;

    public ChunkHeader(int version, int channels, int timescale, int chunkSize, int chunkCount, byte[] data) {
        this.channels = channels;
        this.timescale = timescale;
        this.chunkSize = chunkSize;
        this.chunkCount = chunkCount;
        this.data = data;
    }
}
