package app.schedule;

/**
 * Mutable single-string holder; value can be reassigned after construction.
 */
public final class KeyString {
    public String value;

    public KeyString(String value) {
        this.value = value;
    }
}
