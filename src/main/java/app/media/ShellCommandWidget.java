package app.media;

import android.view.View;

import java.util.NoSuchElementException;

import app.command.ShellCommandTask;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import timber.log.Timber;

/**
 * Runs the display command named by its commandCode option, as scheduled and action commands are
 * run. It has no view: played in a region it runs the command at each start and is then timed by
 * the base start; in the layout's drawer it runs each time an action executes it.
 */
public final class ShellCommandWidget extends MediaWidget {

    @Override
    public final void start(int position) {
        execute();
        super.start(0);
    }

    /**
     * Queues the command. A code the settings do not hold is logged and nothing runs.
     */
    public final void execute() {
        String code = options.getOption("commandCode");
        Timber.tag("XFA:ShellCommand").i("execute: %s, command code: %s", getDescription(), code);
        try {
            TaskDispatcher.runCommand(new ShellCommandTask(player.getApplicationContext(), AppSettings.getCommandForCode(code)));
        } catch (NoSuchElementException e) {
            Timber.tag("XFA:ShellCommand").e("execute: %s, unable to run command with code %s. %s", getDescription(), code, e.getMessage());
        }
    }

    @Override
    public final boolean isPlayable() {
        return isReady();
    }

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final boolean isFinished() {
        return false;
    }
}
