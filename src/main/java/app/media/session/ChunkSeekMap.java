package app.media.session;

import extract.HtmlPackageWidget;
import extract.VideoInWidget;

import util.MathUtil;

@Deprecated
public final class ChunkSeekMap implements HtmlPackageWidget {
    public final ChunkHeader header;
    public final int timescale;
    public final long firstOffset;
    public final long chunkCount;
    public final long durationUs;

    @Override
    public final boolean isSeekable() {
        return true;
    }

    public ChunkSeekMap(ChunkHeader header, int timescale, long firstOffset, long s) {
        this.header = header;
        this.timescale = timescale;
        this.firstOffset = firstOffset;
        // Only whole chunks count: firstOffset 100, s 1100, chunkSize 300 gives 3, dropping the
        // trailing 100 bytes. A chunkSize of 0 throws ArithmeticException.
        this.chunkCount = (s - firstOffset) / header.chunkSize;
        this.durationUs = chunkIndexToUs(this.chunkCount);
    }

    public final long chunkIndexToUs(long chunkIndex) {
        int i = timescale;
        return MathUtil.scale(chunkIndex * i, 1000000L, header.timescale);
    }

    @Override
    public final HtmlPackageWidget.SeekPoints getSeekPoints(long timeUs) {
        // Inverse of chunkIndexToUs, rounded down: header.timescale 8000, timescale 1, timeUs
        // 500000 gives index 4000, which maps back to 500000.
        long sampleIndex = this.header.timescale * timeUs / (this.timescale * 1000000L);
        long chunkIndex = MathUtil.clamp(
                sampleIndex,
                0L,
                this.chunkCount - 1
        );
        long offset = this.firstOffset + chunkIndex * ((long) this.header.chunkSize);
        long chunkTimeUs = chunkIndexToUs(chunkIndex);
        VideoInWidget s1 = new VideoInWidget(chunkTimeUs, offset);
        // A target strictly inside a chunk that isn't the last gets that chunk and the next as a
        // bracketing pair; otherwise both points are the same.
        if (chunkTimeUs < timeUs) {
            if (chunkIndex != this.chunkCount - 1) {
                long nextChunkIndex = chunkIndex + 1;
                VideoInWidget s2 = new VideoInWidget(
                        (long) chunkIndexToUs(nextChunkIndex),
                        this.firstOffset + nextChunkIndex * ((long) this.header.chunkSize)
                );
                return new HtmlPackageWidget.SeekPoints(s1, s2);
            }
        }
        return new HtmlPackageWidget.SeekPoints(s1, s1);
    }

    @Override
    public final long getDurationUs() {
        return this.durationUs;
    }
}
