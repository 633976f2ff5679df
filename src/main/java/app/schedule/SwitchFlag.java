package app.schedule;

/**
 * on is false by default and true with the interval constructor. The interval is ignored.
 */
public final class SwitchFlag {
    public boolean on = false;

    public SwitchFlag() {
    }

    public SwitchFlag(int intervalMs) {
        this.on = true;
    }
}
