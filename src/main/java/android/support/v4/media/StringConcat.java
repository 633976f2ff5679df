package android.support.v4.media;

/**
 * The app's own string helper (the shrinker outlined its string concatenations here).
 */
public final class StringConcat {
    private StringConcat() {
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
