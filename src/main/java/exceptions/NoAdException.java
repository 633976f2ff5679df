package exceptions;

/** The ad exchange has no ad to show. */
public class NoAdException extends Exception {
    public NoAdException() {
    }

    public NoAdException(String message) {
        super(message);
    }
}
