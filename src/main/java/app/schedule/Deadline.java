package app.schedule;

import android.os.SystemClock;

/**
 * The default deadline is 500 ms after SystemClock.uptimeMillis() and is delayed.
 */
public final class Deadline {
    public final boolean delayed;
    public final long tick;

    public Deadline() {
        this(SystemClock.uptimeMillis() + 500L, true);
    }

    public Deadline(long tick, boolean delayed) {
        this.delayed = delayed;
        this.tick = tick;
    }
}
