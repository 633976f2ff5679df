package app.errors;

/** What was asked needs a network the display does not have. */
public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
