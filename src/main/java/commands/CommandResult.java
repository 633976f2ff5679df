package commands;

/** What a device answered to a command. */
public final class CommandResult
{
    /** Whether the device acknowledged the command. */
    public final boolean success;

    public CommandResult(boolean success)
    {
        this.success = success;
    }
}
