/*
 * Checks that PhilipsCommandHandler, on a device reporting the Philips manufacturer, turns a
 * "display" command into text frames sent to a DisplayControlStandin listening on a local port. It
 * also checks that the handler reports success only when the display carries the command out.
 * Before each test, setup builds a new display, points the displayControlPort setting at it and
 * reloads AppSettings, so the handler connects to that port; teardown closes the display.
 */
package pelvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.settings.AppSettings;
import standin.display.DisplayControlStandin;
import uk.org.galrivio.command.Command;

@RunWith(RobolectricTestRunner.class)
public class PhilipsCommandHandlerTest {
    private DisplayControlStandin display;

    /** A display without an LED strip, its control port the stand-in's. */
    @Before
    public void philipsDisplay() throws Exception {
        ShadowBuild.setManufacturer("Philips");
        display = new DisplayControlStandin(0, false);
        Context context = RuntimeEnvironment.getApplication();
        // The port number becomes a string by concatenation with "" because the setting is saved
        // with putString; loadSettings must come after the commit so AppSettings reads the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("displayControlPort", "" + display.port()).commit();
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    @After
    public void close() throws Exception {
        display.close();
    }

    private static Command command(String commandString) {
        Command command = new Command();
        command.code = "display";
        command.commandString = commandString;
        return command;
    }

    @Test
    public void aCommandOfTwoFramesGoesOverOneConnectionAndIsAcknowledged() throws Exception {
        assertTrue(new PhilipsCommandHandler().sendCommand(command("tpv|backlightoff")).success);

        // One command string yields two frames, and both must share a single connection; a second
        // connection would raise the count to 2.
        assertEquals(1, display.connections);
        assertEquals(List.of("backlight off", "mute on"), display.received);
    }

    @Test
    public void aCommandTheDisplayCannotCarryOutIsNotAcknowledged() throws Exception {
        // The frame still reaches the display, as the next line checks, so the false result does
        // not come from the handler refusing to send.
        assertFalse(new PhilipsCommandHandler().sendCommand(command("tpv_led|red")).success);
        assertEquals(List.of("LED strip on, colour #ff0000"), display.received);
    }
}
