package app.schedule;

/**
 * on is true with the interval constructor and false without it. The interval is ignored.
 */
public final class SwitchState {
    public boolean on = true;

    public SwitchState(int interval) {
    }

    public SwitchState() {
        this.on = false;
    }
}
