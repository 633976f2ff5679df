/*
 * Appends an exception's message to a prefix built by the caller and returns the joined text.
 */
package app.apk;

public final class ErrorMessages {
    public static String appendExceptionMessage(Exception e, StringBuilder b) {
        b.append(e.getMessage());
        return b.toString();
    }
}
