package app.schedule;

/**
 * Immutable wrapper around a single slot number.
 */
public final class SlotHolder {
    public final int slot;

    public SlotHolder(int slot) {
        this.slot = slot;
    }
}
