package app.report2;

import android.content.Context;
import android.widget.Toast;

import logging.AcraLog;

public final class ToastTask implements Runnable {

    public final ReportSender sender;
    public final String message;

    @Override
    public final void run() {


        Context context=sender.context;

        // A failure to show the toast is logged and swallowed, so it never propagates out of run.
        try {

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        } catch (RuntimeException e) {
            AcraLog.logger.log(AcraLog.TAG, "Could not send crash Toast", e);
        }


    }

    public ToastTask(ReportSender sender, String message) {
        this.sender = sender;
        this.message = message;
    }
}
