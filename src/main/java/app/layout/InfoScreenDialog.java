/*
 * Shows a dialog with status and licence error text taken from a StatusReport, which the caller
 * sets before the dialog is shown. onCreateDialog inflates the layout, fills both text views and
 * starts a Timer. Every 10 seconds the Timer posts refreshTask to the UI thread, because views
 * must only be changed there. onDismiss sets dismissed, cancels the timer and drops the report, so
 * later ticks do nothing.
 */
package app.layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.signage.jaesggaklo.R;

import java.util.Timer;
import java.util.TimerTask;

import app.apk.LogWriter;
import app.settings.TaskDispatcher;

public final class InfoScreenDialog extends DialogFragment {
    /**
     * Read by the timer thread to stop posting refreshes once onDismiss has run.
     */
    public boolean dismissed = false;
    public TextView errorText = null;
    public TextView infoText = null;
    /**
     * A NullPointerException, such as one from statusReport after onDismiss clears it, is
     * swallowed, so a late refresh does nothing.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            try {
                if (infoText != null) {
                    infoText.setText(statusReport.getStatus());
                }
                if (errorText != null) {
                    errorText.setText(statusReport.getLicenceError());
                }
            } catch (NullPointerException e) {
            }
        }
    };
    public Timer refreshTimer = null;
    public StatusReport statusReport = null;

    public static final class CloseClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.infoscreen_dialog, null);
        builder.setView(view).setTitle(R.string.infoscreen_dialog_heading);
        try {
            infoText = view.findViewById(R.id.infoscreen_text);
            errorText = view.findViewById(R.id.infoscreen_error_text);
            // With no report yet, both views keep their layout text, and the timer skips
            // refreshing until a report is set.
            if (statusReport != null) {
                infoText.setText(statusReport.getStatus());
                errorText.setText(statusReport.getLicenceError());
            }
        } catch (NullPointerException e) {
            TaskDispatcher.report(new LogWriter(getActivity().getApplicationContext(), "XFA:InfoScreenDialog", "NullPointer setting up info screen - must be one of the text views"), true);
        }
        // Clicking Close dismisses the dialog, which leads to onDismiss and stops the timer.
        builder.setNegativeButton("Close", new CloseClickListener());
        refreshTimer = new Timer();
        // A delay of 0 makes the first refresh run at once, then every 10000 ms.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                try {
                    if (!dismissed && statusReport != null) {
                        // getActivity() can be null after the fragment detaches; the
                        // NullPointerException is caught and that tick is lost.
                        getActivity().runOnUiThread(refreshTask);
                    }
                } catch (NullPointerException e) {
                }
            }
        }, 0, 10000);
        return builder.create();
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // dismissed is set before the timer is cancelled, so a tick already running does not post
        // again.
        dismissed = true;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        statusReport = null;
        super.onDismiss(dialogInterface);
    }
}
