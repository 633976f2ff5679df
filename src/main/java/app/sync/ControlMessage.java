package app.sync;

/** A command for the controller thread's socket; TERM stops the subscriber. */
public final class ControlMessage {
    public String command;
}
