package app.errors;

/** The CMS answered 429: too many requests, try again later. */
public class RateLimitException extends Exception {
}
