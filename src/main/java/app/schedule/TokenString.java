package app.schedule;

/**
 * Mutable single-string holder; value can be reassigned after construction.
 */
public final class TokenString {
    public String value;

    public TokenString(String value) {
        this.value = value;
    }
}
