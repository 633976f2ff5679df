/*
 * Checks SettingsPasswordDialog's contract with the activity that shows it. Host implements
 * PasswordDialogListener and records what the dialog reports: the dialog and the typed password on
 * OK, and a flag on cancel. show sets pendingAction, shows the dialog through the host's fragment
 * manager, runs the pending transactions and idles the main looper, so getDialog returns the
 * created AlertDialog.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.signage.jaesggaklo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordDialogTest {
    /**
     * Static and public so Robolectric can build it as an ordinary activity; its fields stay at
     * their defaults until the dialog calls back.
     */
    public static class Host extends Activity implements SettingsPasswordDialog.PasswordDialogListener {
        SettingsPasswordDialog entered;
        String password;
        boolean cancelled;

        @Override
        public void onPasswordCancelled() {
            cancelled = true;
        }

        @Override
        public void onPasswordEntered(SettingsPasswordDialog dialog, String password) {
            entered = dialog;
            this.password = password;
        }
    }

    private static AlertDialog show(Host host, SettingsPasswordDialog dialog) {
        // Set before showing; the OK test checks that the same value is still on the dialog handed
        // to the host, where the host can read it.
        dialog.pendingAction = R.id.settings;
        dialog.show(host.getFragmentManager(), "SettingsPasswordDialog");
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void okHandsTheTypedPasswordToTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SettingsPasswordDialog dialog = new SettingsPasswordDialog();
        AlertDialog alert = show(host, dialog);

        ((EditText) alert.findViewById(R.id.settings_password)).setText("1234");
        // Clicked through the button itself, so the dialog's own listener reads the EditText and
        // calls the host.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(dialog, host.entered);
        assertEquals("1234", host.password);
        assertEquals(R.id.settings, host.entered.pendingAction);
    }

    @Test
    public void backLeavesItOpenAndCancelTellsTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialog alert = show(host, new SettingsPasswordDialog());

        // A back press must leave the dialog showing, so cancellation reaches the host only
        // through the negative button.
        alert.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isShowing());

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.cancelled);
    }
}
