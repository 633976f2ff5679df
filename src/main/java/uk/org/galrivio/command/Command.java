package uk.org.galrivio.command;

/**
 * A command the CMS sends with the display's settings (preference "commands"): the code that
 * schedules and actions name it by, the command line to run and the text its output must show.
 */
public final class Command
{
    public String code;
    public String commandString;
    public String validationString;
}
