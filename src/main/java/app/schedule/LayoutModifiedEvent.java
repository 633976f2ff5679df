package app.schedule;

/**
 * Mutable holder; index can be changed after construction.
 */
public final class LayoutModifiedEvent {
    public int index;

    public LayoutModifiedEvent(int index) {
        this.index = index;
    }
}
