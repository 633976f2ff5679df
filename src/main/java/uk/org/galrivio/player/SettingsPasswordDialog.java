package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.signage.jaesggaklo.R;

/**
 * Asks for the settings password. pendingAction holds the menu item id that the host acts on once
 * the password matches.
 */
public final class SettingsPasswordDialog extends DialogFragment {

    public int pendingAction;
    public PasswordDialogListener listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement PasswordDialogListener fails here at attach time, not
        // later on a button press.
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (PasswordDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Allow host activities to listen to the dialog responses
     */
    public interface PasswordDialogListener {
        void onPasswordCancelled();

        void onPasswordEntered(SettingsPasswordDialog dialog, String password);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Create layout inflater object to inflate xml layout file
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.settings_password_dialog, null);
        builder.setView(dialogLayout);
        final EditText passwordField = (EditText) dialogLayout.findViewById(R.id.settings_password);

        // Not cancelable, so back or an outside tap cannot close it. Only the two buttons do, and
        // Cancel always reaches onPasswordCancelled.
        // The fragment itself is not cancelable either, or it would make its dialog so again.
        setCancelable(false);
        builder.setTitle(R.string.password_text).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Empty input is passed on as an empty string, and the host decides
                        // whether it matches.
                        String password = passwordField.getText().toString();
                        listener.onPasswordEntered(SettingsPasswordDialog.this, password);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        listener.onPasswordCancelled();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
