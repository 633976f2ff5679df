package app.errors;

/** No download matches what was looked for. */
public class NotFoundException extends Exception {
}
