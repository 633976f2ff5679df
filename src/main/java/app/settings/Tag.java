package app.settings;

/** The display tag. */
public final class Tag {
    /** The key. */
    public String key;

    /** The value. */
    public String value;
}
