/*
 * Runs one sync pass against the XMDS endpoint each time an intent arrives. It reloads settings
 * and stops early, with a status message, when configuration, the network or XMDS itself is
 * unavailable. Otherwise it registers unless a back-off is in force, then fetches the schedule and
 * the required-files list only when their stored hashes differ from the last ones. It queues
 * downloads inside the download window, tidies the library, and reports faults, stats, logs and
 * device status. Unless an early return was taken, it ends by checking for a pending app update.
 * Results are shared through static fields on AppStatus, AppSettings, FileManager and XmdsBase.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.jaesggaklo.R;

import app.apk.InstallHistory;
import app.apk.LogWriter;
import de.greenrobot.event.EventBus;
import app.zalsanex.XmdsFileException;
import app.schedule.ReportFaultsEvent;
import app.schedule.UpdateScheduleEvent;
import app.schedule.InstallUpdateEvent;
import app.zalsanex.XmdsClientFactory;
import app.layout.DeviceReport;
import app.layout.FileManager;
import logging.Blacklist;
import timber.log.Timber;
import network.NetworkStatus;
import app.settings.AppStatus;
import app.settings.CachedFile;
import app.settings.TaskDispatcher;
import app.settings.FileDownloadTask;
import app.settings.LogSender;
import app.settings.RegisterTask;
import app.settings.RemoteResourceTask;
import app.settings.RequiredFilesManager;
import app.settings.AppSettings;
import app.settings.StatsDispatcher;
import app.settings.StatusUpdateTask;
import app.zalsanex.XmdsBase;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.xml.sax.InputSource;

import uk.org.galrivio.player.Xibo;

/**
 * IntentService delivers intents one at a time on its own worker thread, so two runs of
 * onHandleIntent never overlap; the synchronized blocks below guard reads of static fields that
 * other code may update.
 */
public class XmdsService extends IntentService {
    public XmdsService() {
        // IntentService uses this name for its worker thread.
        super("XmdsService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // The same pool counts are logged at the end of the method, so a run's effect on the
        // shared HTTP client pool can be compared.
        Timber.tag("XFA:XmdsService").i("onHandleIntent: XMDS intent received at %s. There are %s HTTP client connections in the pool and %s idle.", new DateTime(), AppStatus.httpClient.connectionPool().connectionCount(), AppStatus.httpClient.connectionPool().idleConnectionCount());
        // Refresh settings
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(this), getApplicationContext(), false);

        // Every XMDS call needs all three values; Strings.isNullOrEmpty treats an empty string the
        // same as null.
        boolean settingsValid = !Strings.isNullOrEmpty(AppSettings.serverAddress) && !Strings.isNullOrEmpty(AppSettings.serverKey) && !Strings.isNullOrEmpty(AppSettings.hardwareKey);
        if (!settingsValid) {
            // Settings are invalid
            AppStatus.cmsStatus = getString(R.string.cms_status_config_not_initialised);
            // Returning here also skips the pending-update check at the end of the method.
            return;
        }
        // Required files manager for this run
        RequiredFilesManager requiredFilesManager = new RequiredFilesManager(getApplicationContext());
        // If we have wifi enabled, let's make sure it isn't stuck
        if (AppSettings.restartWifiOnConnectionFailure && AppStatus.failureCount >= 10) {
            // The wifi cycle runs only when the setting is on and at least 10 failures are counted
            // in AppStatus.failureCount.
            Timber.tag("XFA:XmdsService").w("onHandleIntent: There are %s failed XMDS connections.", AppStatus.failureCount);
            // Only run when we know failed connections have hit the threshold
            // --Check our connection is not managed by the ethernet service
            boolean isWifi = false;
            // A missing ConnectivityManager surfaces as a NullPointerException and is treated as
            // not wifi, so ethernet or unknown links are never toggled.
            try {
                final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo ni = cm.getActiveNetworkInfo();
                // A null active network also counts as not wifi.
                isWifi = (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI);
            } catch (NullPointerException npe) {
                // We don't have a valid network status
                isWifi = false;
            }
            if (isWifi) {
                // Turn wifi off and on again
                Context context = getApplicationContext();
                try {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // Wifi is switched off only if it is on, then always switched on, so an
                    // adapter that was off ends up enabled. Either outcome is logged with the
                    // failure count.
                    if (wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                    }
                    wifiManager.setWifiEnabled(true);
                    TaskDispatcher.report(new LogWriter(context, 1, "XmdsService", "Wifi toggled. " + AppStatus.failureCount + " failed connections."), true);
                } catch (Exception e2) {
                    TaskDispatcher.report(new LogWriter(context, 1, "XmdsService", "Unable to cycle wifi. " + AppStatus.failureCount + " failed connections."), true);
                }
            }
        }
        // Check if we have any network connectivity before attempting an XMDS request
        if (!NetworkStatus.isConnected(getApplicationContext())) {
            // Offline runs fill the manager from the cached required files, so the player keeps
            // working with what is already on disk.
            Timber.tag("XFA:XmdsService").w("onHandleIntent: Network status is disconnected, skipping XMDS check.");
            // No network status, skip XMDS query
            AppStatus.cmsStatus = getString(R.string.cms_status_connection_not_available);
            // Init from file
            requiredFilesManager.initialiseFromCache();
            return;
        }
        // Ensure this is a valid XMDS connection and wrapper
        Xibo.xmdsAvailable = XmdsBase.fetchXmdsVersion(getApplicationContext(), AppSettings.xmdsUrl + "?what", false) != 0;
        // fetchXmdsVersion returning 0 is taken to mean XMDS is unreachable; the flag is stored on
        // Xibo so later checks and other components can read it.
        if (!Xibo.isXmdsAvailable()) {
            // Invalid CMS response. Could be network error or invalid endpoint set. We cannot check registration status as we cannot infer the XMDS version.
            // Tick failed connections for possible wifi toggle
            AppStatus.resetSession();
            Timber.tag("XFA:XmdsService").w("onHandleIntent: Network status is connected, cannot reach XMDS.");
            AppStatus.cmsStatus = getString(R.string.cms_status_connection_not_available);
            requiredFilesManager.initialiseFromCache();
            return;
        }
        // lastCheck is set only on runs that actually reached XMDS.
        AppStatus.lastCheck = new LocalDateTime();
        // RegisterDisplay should signal back-off conditions and prevent the spamming of the CMS during failure conditions
        boolean registerAgent = true;
        LocalDateTime retryAt = XmdsBase.registerRetryAt;
        // A null registerRetryAt is replaced by a time a year in the past, so no back-off compares
        // as already expired and registration goes ahead. Example: retryAt 10:05 with now 10:00
        // means isAfter is true, so registration is skipped.
        if (!(retryAt == null ? new LocalDateTime().minusYears(1) : retryAt).isAfter(new LocalDateTime())) {
            // Register unless XMDS asked us to back off
            RegisterTask registerTask = new RegisterTask(getApplicationContext());
            registerTask.register();
            LocalDateTime nextRetryAt = XmdsBase.registerRetryAt;
            // registerRetryAt is read again after register(), so a back-off requested by this
            // registration also stops the rest of the sync.
            registerAgent = !(nextRetryAt == null ? new LocalDateTime().minusYears(1) : nextRetryAt).isAfter(new LocalDateTime());
        } else {
            LocalDateTime nextRetryAt = XmdsBase.registerRetryAt;
            // The null fallback here only keeps the formatting call from failing.
            Timber.tag("XFA:XmdsService").i("onHandleIntent: XMDS has told us to back-off until %s", (nextRetryAt == null ? new LocalDateTime().minusYears(1) : nextRetryAt).toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
            registerAgent = false;
        }
        if (registerAgent) {
            // Register completed
            Boolean cmsActive;
            synchronized (AppStatus.class) {
                // The registered flag is read under the AppStatus class lock.
                cmsActive = AppStatus.registered;
            }
            if (cmsActive) {
                // CMS is active
                // Only fetch the schedule when its hash has changed
                boolean newSchedule = !Strings.isNullOrEmpty(AppStatus.lastScheduleHash) && AppStatus.lastScheduleHash.equalsIgnoreCase(AppStatus.scheduleHash) ? false : true;
                // Get the updated Schedule
                if (newSchedule) {
                    Context context = getApplicationContext();
                    // The schedule is fetched only when lastScheduleHash is empty or differs,
                    // ignoring case, from scheduleHash. When the two match, the skipped status is
                    // set instead.
                    if (AppStatus.isLicensed(context)) {
                        AppStatus.scheduleStatus = "Pending...";
                        try {
                            XmdsBase client = XmdsClientFactory.create(context);
                            // The reply is parsed with a DOM builder only to prove it is
                            // well-formed XML. The document is discarded, and a parse failure is
                            // rethrown so schedule.xml is not overwritten with bad data.
                            String scheduleData = client.schedule();
                            boolean validXml = false;
                            try {
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                DocumentBuilder loader = factory.newDocumentBuilder();
                                InputSource is = new InputSource(new StringReader(scheduleData));
                                loader.parse(is);
                                validXml = true;
                            } catch (Exception e) {
                                validXml = false;
                            }
                            if (!validXml) {
                                throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
                            }
                            // getBytes() encodes with the platform default charset.
                            byte[] data = scheduleData.getBytes();
                            Files.write(data, FileManager.fileFor(context, "schedule.xml"));
                            AppStatus.scheduleStatus = context.getString(R.string.cms_status_schedule_utd);
                            // The CRC32 of the stored text becomes scheduleHash, the value that
                            // later runs compare with lastScheduleHash.
                            AppStatus.scheduleHash = CachedFile.crc32Of(scheduleData);
                        } catch (Exception e) {
                            // A failure in the client, the XML check or the file write is logged
                            // under the "Schedule" tag and shows the error status; the sync still
                            // continues.
                            TaskDispatcher.report(new LogWriter(context, "Schedule", e.getMessage()), true);
                            AppStatus.scheduleStatus = context.getString(R.string.cms_status_schedule_error);
                        }
                    } else {
                        AppStatus.scheduleStatus = context.getString(R.string.cms_status_not_licenced);
                    }
                } else {
                    AppStatus.scheduleStatus = getApplicationContext().getString(R.string.status_skipped);
                }
                // The event is posted whether the schedule was fetched, skipped, refused as
                // unlicensed or failed, so listeners hear from every registered run.
                EventBus.getDefault().post(new UpdateScheduleEvent());
                // Skip required files while downloads are still queued or running.
                int pendingFiles;
                synchronized (FileManager.lock) {
                    pendingFiles = FileManager.pendingCount;
                }
                boolean filesDownloading = false;
                // Downloads count as running only when FileManager has pending files and the
                // dispatcher's executor has active or queued tasks. Example: pendingCount 3 with 0
                // active and 0 waiting gives false, so a stale count does not block a new check.
                if (pendingFiles > 0) {
                    int active = TaskDispatcher.instance.executor.getActiveCount();
                    int waiting = TaskDispatcher.instance.executor.getQueue().size();
                    filesDownloading = active + waiting != 0;
                }
                if (!filesDownloading) {
                    Context context = getApplicationContext();
                    LocalDateTime now = new LocalDateTime();
                    LocalDateTime windowStart;
                    LocalDateTime windowEnd;
                    try {
                        // Each window bound is an "HH:mm" string applied to today's date. A null
                        // value, a missing colon or non-numeric parts fall back to midnight, and
                        // if both fall back, start equals end and the window counts as open.
                        String[] parts = AppSettings.downloadStartWindow.split(":");
                        windowStart = new LocalDateTime().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
                    } catch (Exception e) {
                        windowStart = new LocalDateTime().withTime(0, 0, 0, 0);
                    }
                    try {
                        String[] parts = AppSettings.downloadEndWindow.split(":");
                        windowEnd = new LocalDateTime().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
                    } catch (Exception e) {
                        windowEnd = new LocalDateTime().withTime(0, 0, 0, 0);
                    }
                    // Open when start equals end, or now lies between them (the window may span midnight)
                    boolean windowOpen = windowStart.compareTo(windowEnd) == 0
                            || (windowStart.isBefore(windowEnd) ? windowStart.isBefore(now) && now.isBefore(windowEnd) : !windowEnd.isBefore(now) || !now.isBefore(windowStart));
                    // Normal case, start 09:00 and end 17:00: the window is open strictly between
                    // them, so exactly 09:00:00.000 is closed. Span across midnight, start 22:00
                    // and end 06:00: the window is open when now is at or before 06:00 or at or
                    // after 22:00, so 23:30 is open and 12:00 is closed.
                    if (windowOpen) {
                        AppSettings.displayTag = context.getString(R.string.status_download_window);
                    } else {
                        DateTimeFormatter sdf = DateTimeFormat.forPattern("HH:mm");
                        // Outside the window, displayTag states the current time and both bounds.
                        AppSettings.displayTag = "Now: " + now.toString(sdf) + " not between " + windowStart.toString(sdf) + " and " + windowEnd.toString(sdf);
                    }
                    // The label lets an empty required-files reply break out of the whole check.
                    // That skips the file loop, inventory and tidy steps and leaves the pending
                    // status.
                    requiredFilesCheck:
                    if (windowOpen) {
                        if (AppStatus.isLicensed(requiredFilesManager.context)) {
                            if (FileManager.isStorageWritable()) {
                                // Clear the purge list
                                requiredFilesManager.purgeList.clear();
                                try {
                                    AppStatus.requiredFilesStatus = requiredFilesManager.context.getString(R.string.status_required_files_pending);
                                    // Hit XMDS
                                    boolean requiredFilesChanged = !Strings.isNullOrEmpty(AppStatus.lastRequiredFilesHash) && AppStatus.lastRequiredFilesHash.equalsIgnoreCase(AppStatus.requiredFilesHash) ? false : true;
                                    // The hash rule is the same as for the schedule. When the hash
                                    // is unchanged, the list is rebuilt from rf.xml without an
                                    // XMDS call.
                                    if (requiredFilesChanged) {
                                        XmdsBase client = XmdsClientFactory.create(requiredFilesManager.context);
                                        String data = client.requiredFiles();
                                        if (data.isEmpty()) {
                                            // Nothing to parse, skip
                                            break requiredFilesCheck;
                                        }
                                        // Write required files to disk
                                        byte[] fileContents = data.getBytes();
                                        // The raw reply and its CRC32 are stored before parsing.
                                        Files.write(fileContents, FileManager.fileFor(requiredFilesManager.context, "rf.xml"));
                                        // Remember the hash
                                        AppStatus.requiredFilesHash = CachedFile.crc32Of(data);
                                        // Parse
                                        requiredFilesManager.loadFromXml(data);
                                    } else {
                                        // Init from file
                                        requiredFilesManager.loadFromFile();
                                    }
                                    ArrayList<String> validFiles = new ArrayList<>();
                                    // Free space on the storage in use
                                    long freeSpace = new StatFs(AppSettings.externalStorage ? AppSettings.storageDirectory : requiredFilesManager.context.getFilesDir().getPath()).getAvailableBytes();
                                    int downloadCount = 0;
                                    // Foreach file needed
                                    for (CachedFile file : requiredFilesManager.requiredFiles) {
                                        // resolveStatus decides upToDate. Up-to-date files go
                                        // straight into validFiles and use none of the space
                                        // budget.
                                        file.resolveStatus();
                                        if (file.upToDate) {
                                            validFiles.add(file.fileName);
                                            continue;
                                        }
                                        // Check there is enough space
                                        if (file.fileSize > freeSpace) {
                                            TaskDispatcher.report(new LogWriter(requiredFilesManager.context, 1, "XFA:RequiredFiles", "Insufficient storage for " + file.fileName), true);
                                            continue;
                                        } else {
                                            freeSpace -= file.fileSize;
                                            // Schedule the file to be downloaded
                                            try {
                                                // Files with rawName set, resources and widgets go
                                                // through RemoteResourceTask; every other file goes
                                                // through FileDownloadTask.
                                                if (file.rawName || file.type.equalsIgnoreCase("resource") || file.isWidget()) {
                                                    TaskDispatcher.submit(new RemoteResourceTask(requiredFilesManager.context, file));
                                                } else {
                                                    TaskDispatcher.submit(new FileDownloadTask(requiredFilesManager.context, file));
                                                }
                                                downloadCount++;
                                            } catch (XmdsFileException e) {
                                                // A file whose task cannot be submitted is logged
                                                // and kept out of validFiles, as in the no-space
                                                // case. Its size stays subtracted from the budget.
                                                TaskDispatcher.report(new LogWriter(requiredFilesManager.context, 2, "XFA:RequiredFiles", e.getMessage()), true);
                                                continue;
                                            }
                                        }
                                        // Bring everything under the validated umbrella
                                        validFiles.add(file.fileName);
                                    }
                                    TaskDispatcher.report(new LogWriter(requiredFilesManager.context, 2, "XFA:RequiredFiles", "Need to download " + downloadCount + " out of " + requiredFilesManager.requiredFiles.size() + " files"), true);
                                    // Set the queue size
                                    FileManager.setDownloads(requiredFilesManager.requiredFiles);
                                    // An unchanged hash reports skipped; a fresh list reports up
                                    // to date.
                                    if (!requiredFilesChanged) {
                                        AppStatus.requiredFilesStatus = requiredFilesManager.context.getString(R.string.status_skipped);
                                    } else {
                                        AppStatus.requiredFilesStatus = requiredFilesManager.context.getString(R.string.cms_status_schedule_utd);
                                    }
                                    // Update the inventory report.
                                    FileManager.reportInventory(requiredFilesManager.context);
                                    // Tidy up afterwards.
                                    try {
                                        // Tidy errors are caught on their own, so they are logged
                                        // without turning the required-files status into an error.
                                        FileManager.tidyLibrary(requiredFilesManager.context, validFiles, requiredFilesManager.purgeList, false);
                                    } catch (Exception e) {
                                        TaskDispatcher.report(new LogWriter(requiredFilesManager.context, "XFA:RequiredFiles", "Unable to tidy the library. " + e.getMessage()), true);
                                    }
                                    validFiles.clear();
                                } catch (SoapFault s) {
                                    TaskDispatcher.report(new LogWriter(requiredFilesManager.context, "XFA:RequiredFiles", s.getMessage()), true);
                                    AppStatus.requiredFilesStatus = "SOAP " + requiredFilesManager.context.getString(R.string.status_error);
                                } catch (Exception e) {
                                    TaskDispatcher.report(new LogWriter(requiredFilesManager.context, 2, "XFA:RequiredFiles", e.getMessage()), true);
                                    AppStatus.requiredFilesStatus = requiredFilesManager.context.getString(R.string.status_error);
                                }
                            } else {
                                AppStatus.requiredFilesStatus = requiredFilesManager.context.getString(R.string.status_storage_not_available);
                            }
                        } else {
                            AppStatus.requiredFilesStatus = requiredFilesManager.context.getString(R.string.cms_status_not_licenced);
                        }
                    } else {
                        // Outside allocated window
                        AppStatus.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
                    }
                } else {
                    AppStatus.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
                }
                boolean isDownloading = false;
                // pendingCount is read again under the lock rather than reusing the earlier value,
                // because this run may have queued downloads.
                synchronized (FileManager.lock) {
                    if (FileManager.pendingCount > 0) {
                        isDownloading = true;
                    }
                }
                if (!isDownloading) {
                    EventBus.getDefault().post(new ReportFaultsEvent());
                }
                // Report recorded faults to the CMS (XMDS version 6 and later)
                Context context = getApplicationContext();
                try {
                    // An empty blacklist is still saved and sent; the empty case is only logged.
                    if (!Blacklist.hasEntries()) {
                        Timber.tag("ReportFaults").i("No faults currently recorded");
                    }
                    Blacklist.save(context);
                    XmdsBase client = XmdsClientFactory.create(context);
                    // Faults are sent only to XMDS version 6 or later, as a JSON array of the
                    // blacklist entries built with the blacklist's Gson. A false reply is only
                    // logged.
                    if (client.getXmdsVersion() >= 6 && !client.reportFaults(Blacklist.getInstance().gson.toJson(new ArrayList<>(Blacklist.getInstance().entries.values())))) {
                        Timber.tag("ReportFaults").w("XMDS returned false when reporting faults.");
                    }
                } catch (Exception e) {
                    // Any failure while saving or sending faults is logged, and stats, logs and
                    // status are still sent.
                    Timber.tag("ReportFaults").w(e.getMessage());
                }
                // Send stats right away
                StatsDispatcher stats = new StatsDispatcher(getApplicationContext());
                if (Xibo.isXmdsAvailable()) {
                    // Stats and log sending run on the background executor, so this method does
                    // not wait for them.
                    TaskDispatcher.instance.backgroundExecutor.execute(stats);
                }
                // Log Sender
                LogSender sender = new LogSender(getApplicationContext());
                if (Xibo.isXmdsAvailable()) {
                    TaskDispatcher.instance.backgroundExecutor.execute(sender);
                }
                // Report status to CMS
                TaskDispatcher.submit(new StatusUpdateTask(getApplicationContext(), DeviceReport.getFullReport(getApplicationContext())));
            } else {
                // When the CMS reports the display as not registered, both statuses say so and the
                // cached required files are loaded.
                AppStatus.scheduleStatus = getApplicationContext().getString(R.string.status_cms_not_active);
                AppStatus.requiredFilesStatus = getApplicationContext().getString(R.string.status_cms_not_active);
                // Init from file to show cached state
                requiredFilesManager.initialiseFromCache();
            }
        } else {
            // Register failed or backing off
            AppStatus.scheduleStatus = getApplicationContext().getString(R.string.status_cms_not_active);
            // A failed registration or an active back-off ends the same way, with CMS-not-active
            // statuses and cached files.
            AppStatus.requiredFilesStatus = getApplicationContext().getString(R.string.status_cms_not_active);
            // Init from file
            requiredFilesManager.initialiseFromCache();
        }

        final Context context = getApplicationContext();
        try {
            // pendingUpdate holds JSON with a "file" key. Malformed JSON or a missing key throws
            // and is logged by the catch below.
            if (!Strings.isNullOrEmpty(AppSettings.pendingUpdate)) {
                // There is an update ready to install.
                JSONObject update = new JSONObject(AppSettings.pendingUpdate);
                // Check whether we actually have this update file
                if (FileManager.getInstance(context).isFileValid(context, update.getString("file"))) {
                    // The file is checked first, then resolved to an absolute path.
                    File updateFile = FileManager.fileFor(context, update.getString("file"));
                    // Check that this file is not the LastInstall
                    if (InstallHistory.isLastInstall(context, updateFile.getAbsolutePath())) {
                        // This update is up to date.
                        AppSettings.installStatus = context.getString(R.string.install_service_up_to_date);
                    } else {
                        // There is a new update ready to install
                        AppSettings.installStatus = context.getString(R.string.install_service_new_update_ready);
                        // This update is not the last update to be installed, but is it valid for installing now?
                        if (AppSettings.isUpgradeWindowOpen()) {
                            EventBus.getDefault().post(new InstallUpdateEvent(updateFile.getAbsolutePath()));
                        }
                    }
                } else {
                    // File not valid
                    throw new Exception(context.getString(R.string.install_service_file_not_ready));
                }
            }
        } catch (Exception e) {
            // Update errors are logged at level 2 and never escape, so the closing pool log always
            // runs.
            TaskDispatcher.report(new LogWriter(context, 2, "UpdateDispatcher - dispatch", e.getMessage()), true);
        }
        Timber.tag("XFA:XmdsService").i("onHandleIntent: XMDS intent completed at %s. There are %s HTTP client connections in the pool and %s idle.", new DateTime(), AppStatus.httpClient.connectionPool().connectionCount(), AppStatus.httpClient.connectionPool().idleConnectionCount());
    }
}
