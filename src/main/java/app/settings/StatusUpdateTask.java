/*
 * Sends one JSON status payload through the XMDS client's notifyStatus. The payload comes from a
 * DeviceReport, from a single name/value pair plus the package and application names, or from a
 * ready JSONObject. If building the payload fails, the error is reported and the payload stays
 * null. run skips a null or empty payload, waits on the lock monitor, and skips the send when
 * AppSettings.serverChanged is set.
 */
package app.settings;

import android.content.Context;

import com.google.common.base.Strings;

import org.json.JSONObject;

import app.apk.LogWriter;
import app.layout.DeviceReport;
import app.zalsanex.XmdsBase;
import app.zalsanex.XmdsClientFactory;

/** The status update task. */
public final class StatusUpdateTask implements Runnable {
    public Context context;
    public String payload;

    /**
     * Must be assigned before run whenever the payload is non-empty.
     */
    public TaskDispatcher lock;

    public StatusUpdateTask(Context context, DeviceReport report) {
        this.context = context;

        try {
            this.payload = report.toJson().toString();
        } catch (Exception e) {
            TaskDispatcher.report(
                    new LogWriter(
                            context, 2, "XFA:StatusUpdateDispatch", e.getMessage()),
                    true);
        }
    }

    /**
     * Generic status update task.
     *
     * @param context the context
     * @param statusName the status name
     * @param statusValue the status value
     */
    public StatusUpdateTask(Context context, String statusName, String statusValue) {
        this.context = context;

        try {
            // Get the application name
            JSONObject status = new JSONObject();
            status.put(statusName, statusValue);
            // Next to the given pair, the package name and the application's label from
            // PackageManager are added.
            status.put("packageName", AppStatus.getPackageName(context));
            status.put(
                    "applicationName",
                    context
                            .getApplicationInfo()
                            .loadLabel(context.getPackageManager())
                            .toString());

            this.payload = status.toString();
        } catch (Exception e) {
            TaskDispatcher.report(
                    new LogWriter(
                            context, 2, "XFA:StatusUpdateDispatch", e.getMessage()),
                    true);
        }
    }

    /**
     * Instantiates a new status update task.
     *
     * @param context the context
     * @param payload the payload
     */
    public StatusUpdateTask(Context context, JSONObject payload) {
        this.context = context;
        this.payload = payload.toString();
    }

    @Override
    public void run() {
        // Checked before the lock, so a task whose payload could not be built never waits and
        // never contacts the server.
        if (Strings.isNullOrEmpty(this.payload)) {
            return;
        }

        try {
            Thread.currentThread();

            // Wait until the lock is free
            synchronized (lock) {
            }

            if (AppSettings.serverChanged) {
                return;
            }

            XmdsBase client = XmdsClientFactory.create(context);
            client.notifyStatus(this.payload);
        } catch (Exception e) {
            // A failed send is only reported; this task does not retry it.
            TaskDispatcher.report(
                    new LogWriter(
                            context, "XFA:StatusUpdateDispatch - Run", e.getMessage()),
                    true);
        }
    }
}
