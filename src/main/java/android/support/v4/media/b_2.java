package android.support.v4.media;

/**
 * The app's own string helper (the shrinker outlined its string concatenations here).
 */
public final class b_2 {
    private b_2() {
    }

    public static String a(String prefix, Object value) {
        return prefix + value;
    }

    public static StringBuilder b(String s) {
        return new StringBuilder(s);
    }
}
