/*
 * Supplies ACRA with its report sender: each create call builds a new CmsReportSender, ignoring
 * the context and configuration, and enabled reports true whatever the configuration holds.
 */
package uk.org.galrivio.acra;

import android.content.Context;

import org.acra.config.CoreConfiguration;

import org.acra.sender.ReportSender;

import org.acra.sender.ReportSenderFactory;

import report.CmsReportSender;

public class CmsSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        return new CmsReportSender();
    }

    @Override
    public boolean enabled(CoreConfiguration config) {
        ReportSenderFactory.super.enabled(config);
        return true;
    }
}
