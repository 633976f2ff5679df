package app.settings;

/** The string pair. */
public final class StringPair {
    /** The key. */
    public String key;

    /** The value. */
    public String value;
}
