package logging;

import timber.log.Timber;

/**
 * The app's log facade. A logger carries a tag and hands each line on to Timber under it; the
 * planted trees (LogTree) decide where the line goes. The factories and the short method names
 * are the call forms the app uses: debug/d/log go out as debug, info/notice as info, warn/w as
 * warning and error/e as error. Messages are format strings with arguments.
 */
public final class Log2 {
    /** A logger without a tag of its own. */
    public static final Log2 DEFAULT = new Log2(null);

    private final String tagName;

    private Log2(String tagName) {
        this.tagName = tagName;
    }

    public static Log2 tag(String tag) {
        return new Log2(tag);
    }

    public static Log2 forTag(String tag) {
        return tag(tag);
    }

    public static Log2 getLogger(String tag) {
        return tag(tag);
    }

    public static Log2 withTag(String tag) {
        return tag(tag);
    }

    private Timber.Tree tree() {
        return tagName == null ? Timber.asTree() : Timber.tag(tagName);
    }

    public void debug(String message, Object... args) {
        tree().d(message, args);
    }

    public void d(String message, Object... args) {
        debug(message, args);
    }

    public void log(String message, Object... args) {
        debug(message, args);
    }

    public void info(String message, Object... args) {
        tree().i(message, args);
    }

    public void notice(String message, Object... args) {
        info(message, args);
    }

    public void warn(String message, Object... args) {
        tree().w(message, args);
    }

    public void w(String message, Object... args) {
        warn(message, args);
    }

    public void error(String message, Object... args) {
        tree().e(message, args);
    }

    public void e(String message, Object... args) {
        error(message, args);
    }
}
