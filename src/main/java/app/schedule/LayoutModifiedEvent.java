package app.schedule;

/**
 * Mutable holder; layoutId can be changed after construction.
 */
public final class LayoutModifiedEvent {
    public int layoutId;

    public LayoutModifiedEvent(int layoutId) {
        this.layoutId = layoutId;
    }
}
