package app.report2;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.acra.sender.JobSenderService;

import config.SenderConfig;

public final class JobSendTask implements Runnable {

    public final JobSenderService service;
    public final SenderConfig config;
    public final PersistableBundle extras;
    public final JobParameters params;

    @Override
    public final void run() {


  final  ReportSender reportsender=new ReportSender(service,config);
        // The persistable extras are copied into a plain Bundle for send.
        reportsender.send(false,new Bundle(extras));
        // This runs only after send returns. Passing false asks the scheduler not to reschedule
        // this job.
        service.jobFinished(params,false);


    }

    public JobSendTask(JobSenderService service, SenderConfig config, PersistableBundle extras, JobParameters params) {
        this.service = service;
        this.config = config;
        this.extras = extras;
        this.params = params;
    }
}
