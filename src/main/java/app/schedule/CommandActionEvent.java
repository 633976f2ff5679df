package app.schedule;

/**
 * Posted for the XMR commandAction message; DisplayManager runs the command stored under
 * commandCode.
 */
public final class CommandActionEvent {
    public final String commandCode;

    public CommandActionEvent(String commandCode) {
        this.commandCode = commandCode;
    }
}
