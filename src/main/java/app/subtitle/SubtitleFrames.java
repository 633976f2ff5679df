package app.subtitle;

import a2.a_2;
import a2.g_2;

import java.util.List;

/**
 * Holds one fixed set of cues. f ignores timeUs, g reports one entry, and d returns 0 for it.
 */
@Deprecated
public final class SubtitleFrames implements g_2 {
    public final List<a_2> cues;

    public SubtitleFrames(List<a_2> cues) {
        this.cues = cues;
    }

    @Override
    public List<a_2> f(long timeUs) {
        return this.cues;
    }

    @Override
    public long d(int index) {
        return 0;
    }

    @Override
    public int g() {
        return 1;
    }

    @Override
    public int c(long timeUs) {
        return -1;
    }
}
