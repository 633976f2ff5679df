package app.schedule;

/**
 * Mutable holder; index can be changed after construction.
 */
public final class IndexHolder {
    public int index;

    public IndexHolder(int index) {
        this.index = index;
    }
}
