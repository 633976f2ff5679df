package exceptions;

/** A layout failed to start. */
public class LayoutStartException extends Exception {
    public LayoutStartException(String message) {
        super(message);
    }
}
