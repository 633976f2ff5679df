package app.command;

import android.content.Context;
import android.text.TextUtils;

import app.apk.LogWriter;
import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import eu.chainfire.libsuperuser.Shell;
import timber.log.Timber;

import java.util.List;

import pelvolin.PhilipsCommandHandler;

import uk.org.galrivio.command.Command;

/**
 * Runs a command line in the device's shell, as queued by TaskDispatcher.runCommand. Its
 * output is logged; a shell that cannot be started, or output without the validation
 * text a CMS command expects, is reported.
 * A display-control command on a display that takes them (AppStatus.isPhilipsDevice) goes
 * to the display's own control port instead, and whether the display acknowledged it is logged.
 */
public final class ShellCommandTask implements Runnable
{
    public final Context context;
    public final String commandLine;
    public final String validation;

    public ShellCommandTask(Context context, String commandLine)
    {
        this(context, commandLine, null);
    }

    public ShellCommandTask(Context context, Command command)
    {
        this(context, command.commandString, command.validationString);
    }

    public ShellCommandTask(Context context, String commandLine, String validation)
    {
        this.context = context;
        this.commandLine = commandLine;
        this.validation = validation;
    }

    @Override
    public final void run()
    {
        Timber.tag("XFA:ShellCommand").i("run: %s", commandLine);

        // A display-control command ("tpv|..." or "tpv_led|...") goes to the display's own control port
        if (AppStatus.isPhilipsDevice() && commandLine.startsWith("tpv"))
        {
            Command command = new Command();
            command.commandString = commandLine;
            try
            {
                Timber.tag("XFA:ShellCommand").i("run: %s, acknowledged: %s", commandLine, new PhilipsCommandHandler().sendCommand(command).success);
            }
            catch (Exception e)
            {
                TaskDispatcher.report(new LogWriter(context, 1, "XFA:ShellCommand", "Display command " + commandLine + " failed: " + e), true);
            }
            return;
        }

        final List<String> output = Shell.run("sh", new String[] {commandLine}, true);

        if (output == null)
        {
            TaskDispatcher.report(new LogWriter(context, 1, "XFA:ShellCommand", "Unable to run command: " + commandLine), true);
            return;
        }

        final String text = TextUtils.join("\n", output);
        Timber.tag("XFA:ShellCommand").d("run: %s, output: %s", commandLine, text);

        if (!TextUtils.isEmpty(validation) && !text.contains(validation))
        {
            TaskDispatcher.report(new LogWriter(context, 1, "XFA:ShellCommand", "Command " + commandLine + " did not validate: " + text), true);
        }
    }
}
