package uk.org.galrivio.acra;

import android.content.Context;

import e4.c_2;

import app.report2.e_2;

import org.acra.sender.ReportSenderFactory;

import report.CmsReportSender;

/**
 * Always reports itself enabled, whatever the config; the result of the default method is
 * discarded.
 */
public class CmsSenderFactory implements ReportSenderFactory {
    @Override
    public e_2 create(Context context, c_2 config) {
        return new CmsReportSender();
    }

    @Override
    public boolean enabled(c_2 config) {
        ReportSenderFactory.super.enabled(config);
        return true;
    }
}
