/*
 * Unchecked exception for startup failures; it either wraps the underlying cause or, with no
 * arguments, carries a fixed null-context message.
 */
package app.startup;

public final class InitializationException extends RuntimeException {
    public InitializationException(Throwable th) {
        super(th);
    }

    public InitializationException() {
        super("Context cannot be null");
    }
}
