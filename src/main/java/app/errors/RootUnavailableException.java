package app.errors;

/** Root access is not available or not granted. */
public class RootUnavailableException extends Exception {
}
