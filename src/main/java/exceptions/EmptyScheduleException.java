package exceptions;

/** The schedule holds nothing to play. */
public class EmptyScheduleException extends Exception {
}
