/*
 * Builds the about dialog as an AlertDialog with a title, an inflated content view and a Close
 * button that only dismisses it. The header text is assembled from the app name, the version name
 * and the version code.
 */
package app.layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.settings.AppStatus;

import com.signage.jaesggaklo.R;

/**
 * Dialog Containing about information
 */
public final class AboutDialog extends DialogFragment
{
    /**
     * Show the about dialog
     *
     * @param savedInstanceState mandatory on a DialogFragment.
     *                           we do not use this.
     * @return The AlertDialogue we will display.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent view is passed because the builder's dialog hosts the view once setView is
        // called.
        View view = inflater.inflate( R.layout.aboutscreen_dialog, null );

        builder.setView( view )
            .setTitle(R.string.about_dialog_heading);

        TextView version = view.findViewById( R.id.aboutscreen_dialog_header );
        // The pieces are joined with spaces and an "R" before the code; a version name "2.1" with
        // code 57 gives "<app name> 2.1 R57".
        version.setText( this.getResources().getString( R.string.app_name )+ " " + AppStatus.getVersionName(getActivity()) + " R" + AppStatus.getVersionCode(getActivity()));

        builder.setNegativeButton("Close", new DismissListener());

        return builder.create();
    }
}
