/*
 * Runs the Player activity through Robolectric to check where start-up leads: to
 * CmsConnectActivity when no CMS address is set, and to the splash layout and menu dialogs when
 * one is. A third test checks that a boot broadcast ends in Player being started through a
 * scheduled alarm. Before each test, every external files directory is marked mounted; configure
 * writes the server address and key to default preferences, then reloads AppSettings so the
 * activity reads them. A test that builds the activity keeps its controller so teardown can pause,
 * stop and destroy it.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.signage.jaesggaklo.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.settings.AppSettings;
import uk.org.galrivio.alarms.ReceiveBootCompletedReceiver;
import uk.org.galrivio.wizard.CmsConnectActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Player> controller;

    @Before
    public void mountStorage() {
        // Marked mounted for each directory the app is given, so code that checks storage state
        // before using it finds it available.
        for (File location : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(location, "mounted");
        }
    }

    @After
    public void stopPlayer() {
        // Only the first two tests build an activity; the boot test leaves the controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void configure(String address) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverAddress", address).putString("serverKey", "key").commit();
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(app), app, true);
    }

    @Test
    public void withoutACmsAddressThePlayerOpensTheConnectWizard() {
        configure("");
        controller = Robolectric.buildActivity(Player.class).setup();

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CmsConnectActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aConfiguredPlayerShowsTheSplashLayoutAndOpensItsDialogsFromTheMenu() {
        // A non-empty address, so the activity is expected to stay and show its splash layout
        // rather than open the connect wizard.
        configure("http://127.0.0.1:9");
        controller = Robolectric.buildActivity(Player.class).setup();
        // Runs main-looper tasks due within the next five seconds, so start-up work posted with a
        // delay has happened before the layout is inspected.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        Player player = controller.get();
        assertEquals(0, player.displayManager.layoutManager.currentLayout.layoutId);
        ViewGroup main = player.findViewById(R.id.main_layout);
        // Each child of main_layout carries a text tag; one starting with the current layout's
        // instanceId followed by "_" shows that the layout's views are on screen.
        String tag = player.displayManager.layoutManager.currentLayout.instanceId + "_";
        boolean shown = false;
        for (int i = 0; i < main.getChildCount(); i++) {
            shown |= main.getChildAt(i).getTag().toString().startsWith(tag);
        }
        assertTrue(shown);

        player.onOptionsItemSelected(new RoboMenuItem(R.id.status));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        // The menu items open dialog fragments, whose transactions run only once the main looper
        // is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(player.infoDialog.getDialog().isShowing());
        // The about dialog names the app's version and code
        DialogFragment about = (DialogFragment) player.getFragmentManager().findFragmentByTag("AboutScreenDialog");
        assertEquals(app.getString(R.string.app_name) + " 1.0 R1", ((TextView) about.getDialog().findViewById(R.id.aboutscreen_dialog_header)).getText().toString());
    }

    @Test
    public void aBootStartsThePlayerThroughTheStartAlarm() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startOnBoot", true).commit();
        configure("http://127.0.0.1:9");
        // The static active flag is cleared before the boot broadcast; this is the state in which
        // the test expects Player to be started.
        Xibo.setActive(false);

        new ReceiveBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The boot receiver only schedules an alarm, so the test fires its PendingIntent with
        // send() and then idles the looper; the started activity is then recorded on the
        // application's shadow.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), next.getComponent().getClassName());
    }
}
