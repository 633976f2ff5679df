package app.schedule;

/**
 * Mutable single-string holder; value can be reassigned after construction.
 */
public final class LabelString {
    public String value;

    public LabelString(String value) {
        this.value = value;
    }
}
