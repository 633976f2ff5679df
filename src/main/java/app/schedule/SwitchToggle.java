package app.schedule;

/**
 * on is false by default and true with the interval constructor. The interval is ignored.
 */
public final class SwitchToggle {
    public boolean on = false;

    public SwitchToggle() {
    }

    public SwitchToggle(int intervalMs) {
        this.on = true;
    }
}
