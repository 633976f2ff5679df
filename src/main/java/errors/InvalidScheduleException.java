package errors;

/** The downloaded schedule cannot be parsed; unchecked, as the schedule loader throws it undeclared. */
public class InvalidScheduleException extends RuntimeException {
}
