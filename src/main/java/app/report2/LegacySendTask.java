package app.report2;

import android.content.Intent;
import android.os.Bundle;

import org.acra.sender.LegacySenderService;

import config.SenderConfig;

public final class LegacySendTask implements Runnable {

    public final LegacySenderService service;
    public final SenderConfig config;
    public final Intent intent;

    @Override
    public final void run() {


        final  ReportSender reportsender=new ReportSender(service,config);

        Bundle extras=intent.getExtras();
        // An intent with no extras gives null here, so send always receives a Bundle, empty in
        // that case.
        if(extras==null){extras=new Bundle();}

        reportsender.send(false,extras);
        // The service is stopped only after sending completes.
        service.stopSelf();


    }

    public LegacySendTask(LegacySenderService service, SenderConfig config, Intent intent) {
        this.service = service;
        this.config = config;
        this.intent = intent;
    }
}
