package app.schedule;

import android.os.SystemClock;

/**
 * The default deadline is 500 ms after SystemClock.uptimeMillis() and repeats.
 */
public final class Deadline {
    public final boolean repeat;
    public final long tick;

    public Deadline() {
        this(SystemClock.uptimeMillis() + 500L, true);
    }

    public Deadline(long tick, boolean repeat) {
        this.repeat = repeat;
        this.tick = tick;
    }
}
