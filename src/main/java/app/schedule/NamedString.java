package app.schedule;

/**
 * Mutable single-string holder; value can be reassigned after construction.
 */
public final class NamedString {
    public String value;

    public NamedString(String value) {
        this.value = value;
    }
}
