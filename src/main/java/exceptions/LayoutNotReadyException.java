package exceptions;

/** The next layout cannot run yet. */
public class LayoutNotReadyException extends Exception {
}
