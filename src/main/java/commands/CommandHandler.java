package commands;

import uk.org.galrivio.command.Command;

/** Runs a command from the CMS on a kind of device that takes it its own way. */
public abstract class CommandHandler
{
    /** Sends the command's commandString to the device and tells whether the device took it. */
    public abstract CommandResult sendCommand(Command command);
}
