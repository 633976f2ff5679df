/*
 * Drives what the display shows and keeps it in step with the schedule, remote commands and device
 * services. start() measures the screen and creates the stat, sync, location and ad managers. It
 * also registers this object on EventBus and seeds the LayoutManager with a splash entry; stop()
 * undoes this. updateSchedule() builds the playlist, overlay and sync lists through ScheduleHelper
 * and announces a change with ScheduleChangeNotifyEvent. It then sets a ScheduleChangeReceiver
 * alarm for the next pass and posts TimedItems. Most other work arrives as onEvent* handlers,
 * whose suffix picks the thread: main, a background thread or an async thread. These handlers
 * share layoutActions, overlays, scheduledOverlays and several flags without one common lock.
 * Messages from the bound XMR service reach xmrListener and are turned into EventBus events by
 * readAndActionMessage.
 */
package app.layout;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;
import com.signage.jaesggaklo.R;

import app.apk.ErrorMessages;
import app.apk.Engagement;
import app.apk.LogPurger;
import app.apk.LogWriter;
import app.apk.StatPurger;
import app.apk.StatRecord;
import app.command.ScheduledCommand;
import app.command.ShellCommandTask;
import app.drawable.StaticFileServer;
import app.errors.NotFoundException;
import errors.InvalidScheduleException;
import org.joda.time.format.PeriodFormat;
import logging.Blacklist;
import app.diagnostics.ErrorStatus;
import timber.log.Timber;
import app.schedule.AdStateEvent;
import app.schedule.AdsUpdatedEvent;
import app.schedule.ClearStatsAndLogsEvent;
import app.schedule.CollectNowEvent;
import app.schedule.CommandActionEvent;
import app.schedule.OverlayStopEvent;
import app.schedule.OverlayStartEvent;
import app.schedule.Deadline;
import app.schedule.ScheduleActionsEvent;
import app.schedule.ExternalScreenShotEvent;
import app.schedule.HeartBeatEvent;
import app.schedule.HeartBeatInterlockEvent;
import app.schedule.WebHookDurationActionEvent;
import app.schedule.InfoScrapeEvent;
import app.schedule.InstallUpdateEvent;
import app.schedule.ExecuteActionEvent;
import app.schedule.LayoutChangeAction;
import app.schedule.LayoutChangedEvent;
import app.schedule.LayoutExpiredEvent;
import app.schedule.LicenceCheckEvent;
import app.schedule.LocationReportEvent;
import app.schedule.MediaSwitchedEvent;
import app.schedule.WebHookTriggerActionEvent;
import app.schedule.OverlayManageEvent;
import app.schedule.PurgeAllEvent;
import app.schedule.LayoutModifiedEvent;
import app.schedule.ReportFaultsEvent;
import app.schedule.RevertToScheduleEvent;
import app.schedule.ScheduleChangeNotifyEvent;
import app.schedule.ScheduleDefaultChangeNotifyEvent;
import app.schedule.ScheduleRevertEvent;
import app.schedule.ScheduleTick;
import app.schedule.ScreenShotRequested;
import app.schedule.ScreenShotIntervalEvent;
import app.schedule.SessionState;
import app.schedule.NextScheduleEvent;
import app.schedule.UpdateScheduleEvent;
import app.schedule.XmrReconfigureEvent;
import app.schedule.SyncConfigureEvent;
import app.schedule.SyncWidgetStartEvent;
import app.schedule.DisplayResizeEvent;
import app.schedule.TimedItems;
import app.schedule.UnwrapRequestEvent;
import app.schedule.ViewStateEvent;
import app.schedule.WidgetDataUpdateEvent;
import app.schedule.CollectIntervalChanged;
import app.settings.AppStatus;
import app.settings.CachedFile;
import app.settings.TaskDispatcher;
import app.settings.LicenceChecker;
import app.settings.RemoteResourceTask;
import app.settings.ScreenShotTask;
import app.settings.AppSettings;
import app.settings.StatusUpdateTask;
import network.NetworkStatus;
import app.xfa.action.XfaAction;
import app.zalsanex.XmdsBase;
import adspace.exchange.AdspaceExchangeManager;
import adspace.exchange.Creative;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.base.BaseDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmr.XmrListener;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrSubscriberBinder;
import uk.org.galrivio.xmr.XmrSubscriberService;
import de.greenrobot.event.EventBus;

/**
 * One instance per Player, built around that activity's main_layout view. Between start and stop
 * it is subscribed to EventBus, so every public onEvent* method below becomes a live handler only
 * during that period.
 */
public final class DisplayManager {

    /**
     * Set only by the ScheduleDefaultChangeNotifyEvent handler and handed to each ScheduleHelper
     * in updateSchedule. createDefaultLayout builds the splash instead while this is null or
     * cannot run.
     */
    public ScheduledScene defaultLayout;
    /**
     * Wraps the AbsoluteLayout found by R.id.main_layout; LayoutManager gets the same instance,
     * stop() removes all of its child views, and the OverlayManageEvent handler rewrites its
     * keepIds.
     */
    public final SceneLayout scene;

    /**
     * Serialises LayoutChangeAction and ExecuteActionEvent handling.
     */
    public final Object eventLock = new Object();
    /**
     * Set on the first start() after construction or stop(), cleared in stop() before
     * layoutManager.stop(); the ScheduleChangeNotifyEvent and LayoutModifiedEvent handlers do
     * nothing visible while it is false.
     */
    public boolean running = false;
    /**
     * True for the length of an updateSchedule pass; an unforced call that arrives meanwhile is
     * logged and dropped, not queued.
     */
    public boolean scheduleUpdating = false;

    public Player player;

    public LayoutManager layoutManager;
    /**
     * Pending layout change overrides, in arrival order. Added by the LayoutChangeAction handler,
     * pruned of serviced entries by updateSchedule, and cleared by RevertToScheduleEvent, by a
     * lost-track LayoutExpiredEvent and by stop().
     */
    public ArrayList<LayoutChangeAction> layoutActions;
    /**
     * Overlay entries from the latest ScheduleChangeNotifyEvent; OverlayManageEvent compares the
     * running overlays against this list to decide which to stop, keep or create.
     */
    public ArrayList<ScheduledScene> scheduledOverlays;

    /**
     * Replaced wholesale on every ScheduleActionsEvent; getAllActions appends these after the
     * current layout's and the overlays' actions.
     */
    public ArrayList<XfaAction> webhookActions;
    /**
     * Time the next schedule pass is planned for, copied from TimedItems; HeartBeatEvent forces a
     * pass once this is more than 15 minutes in the past.
     */
    public LocalDateTime nextScheduleCheck;

    public SyncManager syncManager;
    public XmrSubscriberBinder xmrSubscriber;
    /**
     * True from onServiceConnected until a registration failure, a disconnect or stopXmr; stopXmr
     * only calls unbindService while it is true.
     */
    public boolean xmrBound = false;
    public StatManager statManager;
    public AdspaceExchangeManager adspaceManager;

    /**
     * Debounce flag for ExecuteActionEvent actions, cleared by ResetFlagTask 1500 ms after an action.
     */
    public boolean actionInProgress = false;

    /**
     * Created and started once per running period in start(); stop() removes its location updates
     * and sets it to null, so LocationReportEvent relies on a running period.
     */
    public LocationTracker locationListener;
    /**
     * Copied from TimedItems; updateSchedule sets it as the negation of filesPresent, so it is
     * true only when a global dependant file was not found.
     */
    public boolean filesMissing;
    /**
     * Created by startWebServer, first 15 seconds after start() and again from HeartBeatEvent when
     * it is null or its status request fails.
     */
    public StaticFileServer webServer;
    /**
     * null means no bounds are loaded yet. start() and the DisplayResizeEvent handler fill it.
     */
    public Bounds displayBounds = null;

    /**
     * The four lists are made here, not in start(), so handlers and getAllActions can iterate them
     * even before the first start().
     */
    public DisplayManager(Player newPlayer) {
        layoutActions = new ArrayList<>();
        scheduledOverlays = new ArrayList<>();
        overlays = new ArrayList<>();
        webhookActions = new ArrayList<>();

        nextScheduleLayouts = new ArrayList<>();

        lastHeartBeat = null;
        player = newPlayer;

        // The cast assumes the main_layout view in the Player's content is an AbsoluteLayout; any
        // other type throws ClassCastException here.
        scene = new SceneLayout((AbsoluteLayout) player.findViewById(R.id.main_layout));

        nextScheduleCheck = new LocalDateTime();

        // LayoutManager receives this object and the same scene, so both place their views in one
        // container.
        layoutManager = new LayoutManager(player, this, scene);

        // Each bundled file below is passed to FileManager.copyAsset on every construction, before
        // any layout is built from storage.
        FileManager fm = FileManager.getInstance(player);
        fm.copyAsset(player, "0.xlf");
        fm.copyAsset(player, "logo.png");
        fm.copyAsset(player, "splash.png");
        fm.copyAsset(player, "legacy_jquery-cycle.min.js");
        fm.copyAsset(player, "legacy_jquery.fittext.js");
        fm.copyAsset(player, "legacy_jquery.marquee.js");
        fm.copyAsset(player, "legacy_jquery.min.js");
        fm.copyAsset(player, "legacy_xibo-text-render.js");
    }

    /**
     * Tears down the XMR binding without throwing, so XmrReconfigureEvent can call it before every
     * rebind. Any exception from unbindService is reported through TaskDispatcher and swallowed.
     */
    public final void stopXmr() {
        try {
            if (xmrBound) {
                player.getApplicationContext().unbindService(xmrConnection);
            }

            // Cleared even when nothing was bound, so a later onServiceConnected is the only way
            // back to true.
            xmrBound = false;
        } catch (Exception e) {
            TaskDispatcher.report(
                new LogWriter(player.getApplicationContext(),
                        1,
                        "DisplayManager - stopXMR",
                        "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage()),
                true
            );
        }
    }

    /**
     * Counts one servicing of a layout change override and says whether it is complete. Only a
     * scene whose variant is not "0" can match; the first action with the same layoutId and a uuid
     * equal to the variant gets serviceCount incremented, and its isServiced result is returned.
     * Each call counts again, so asking twice for one showing counts twice. Example: an action for
     * layout 12 with uuid "abc" at serviceCount 0, asked about scene 12 variant "abc", goes to 1
     * and then reports isServiced.
     */
    public final boolean isLayoutActionFulfilled(ScheduledScene scheduledScene) {
        Timber.tag("XFA:DisplayManager").d("isLayoutActionFulfilled: %s", scheduledScene.getKey());

        if (layoutActions.size() > 0 && !scheduledScene.variant.equals("0")) {

            for (LayoutChangeAction layoutChangeAction : layoutActions) {
                if (layoutChangeAction.layoutId == scheduledScene.layoutId && layoutChangeAction.uuid.equals(scheduledScene.variant)) {
                    layoutChangeAction.serviceCount++;

                    return layoutChangeAction.isServiced();
                }
            }

            // A variant with no matching action is treated as fulfilled, the same as having no
            // actions at all.
            return true;

        } else {
            // There is no action on the stack, so to all intents the action is fulfilled by default.
            return true;
        }
    }

    public final void start() {
        Timber.tag("XFA:DisplayManager").d("start");

        // On a repeat call while already running, nothing below refills this, so getDisplayBounds
        // measures afresh on each call until a DisplayResizeEvent stores new bounds.
        displayBounds = null;

        // Service setup runs once per running period. The startup task and XmrReconfigureEvent below are
        // posted on every call.
        if (!running) {
            running = true;

            // Refresh is forced, so the cached value is ignored; the measured size is published to
            // DeviceReport's static width and height and cached here.
            Bounds bounds = loadDisplayBounds(true);
            DeviceReport.screenWidth = bounds.width;
            DeviceReport.screenHeight = bounds.height;
            displayBounds = bounds;

            if (statManager == null) {
                statManager = new StatManager(getContext());
            }

            // A StatManager kept from before is reused, so its open records and entries are
            // emptied to drop sessions left from an earlier period.
            statManager.openRecords.clear();
            statManager.entries.clear();

            if (syncManager == null) {
                syncManager = new SyncManager(getContext());
            }

            Timber.tag("XFA:SyncManager").d("start");
            // The sync manager is registered before SyncConfigureEvent is posted on the next line,
            // so it is already a subscriber when that event is delivered.
            EventBus.getDefault().register(syncManager);

            EventBus.getDefault().post(new SyncConfigureEvent());

            // Only created when absent; stop() sets it to null, so each running period gets a
            // fresh, started tracker.
            if (locationListener == null) {
                locationListener = new LocationTracker(getContext());
                locationListener.start();
            }

            if (adspaceManager == null) {
                adspaceManager = new AdspaceExchangeManager(getContext());
            }

            // Start the embedded web server after a short delay
            (new Handler()).postDelayed(this::startWebServer, 15000L);

            // Registration comes after the managers above exist, so handlers that read
            // statManager, syncManager or adspaceManager see them populated.
            EventBus.getDefault().register(this);

            // Make sure there is always something scheduled to start with
            LayoutManager manager = layoutManager;
            // The splash is added under the manager's lock and only to an empty schedule list, so
            // prepareNextTask always has at least one entry on first run.
            manager.running = true;
            ScheduledScene splash = ScheduledScene.createSplash();
            synchronized (manager.lock) {
                if (manager.schedules.size() <= 0) {
                    manager.schedules.add(splash);
                }
            }

            // A screenshot alarm is set up here only for a positive interval;
            // ScreenShotIntervalEvent changes it later.
            if (AppSettings.screenShotRequestInterval > 0) {
                ScreenShotReceiver.scheduleScreenShot(getContext());
            }

            (new Handler()).post(layoutManager.prepareNextTask);
        }

        // A short delay before the once-off startup tasks run
        (new Handler()).postDelayed(new StartupEventsTask(this), 2500L);

        // Posted on every call, running or not; its handler unbinds XMR and rebinds it when XMR is
        // enabled.
        EventBus.getDefault().post(new XmrReconfigureEvent());

        Timber.tag("XFA:DisplayManager").d("started");
    }

    /**
     * Serves files from FileManager's storage root on AppSettings.serverPort, bound to "localhost"
     * unless embeddedServerAllowWan passes a null host. The field is assigned before start() runs,
     * so if start() throws, webServer keeps the unstarted server and HeartBeatEvent's status
     * request, not its null check, triggers the next attempt.
     */
    public final void startWebServer() {
        try {
            (webServer = new StaticFileServer(
                    AppSettings.embeddedServerAllowWan ? null : "localhost",
                    AppSettings.serverPort,
                    new File(FileManager.storageRoot(player.getApplicationContext())))).start();
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(getContext(),
                    "XFA:DisplayManager",
                    ErrorMessages.appendExceptionMessage(e, new StringBuilder("startWebServer - cannot start webserver: "))),
                    true
            );
        }
    }

    /**
     * Teardown order: connections stop on a background thread, services are dropped, running is
     * cleared before layoutManager.stop, and overlays are stopped and destroyed before the views
     * go. scheduledOverlays and layoutActions are cleared even when not running. An exception ends
     * the teardown early and is logged only at debug level.
     */
    public final void stop() {
        Timber.tag("XFA:DisplayManager").d("stop: running is %s", running);

        try {
            if (running) {
                // Connection shutdown runs on AsyncTask's shared executor so the calling thread is
                // not blocked while it completes.
                AsyncTask.execute(
                    new ConnectionStopTask(this)
                );

                // Unregistering first stops further events from reaching these handlers while the
                // fields below are being cleared.
                EventBus.getDefault().unregister(this);

                if (statManager != null) {
                    statManager.openRecords.clear();
                    statManager.entries.clear();
                    statManager = null;
                }

                // Unregistered from EventBus before stop() so it receives no events while
                // stopping; the field is then set to null so the next start() makes a new one.
                SyncManager syncManager = this.syncManager;

                if (syncManager != null) {
                    Timber.tag("XFA:SyncManager").d("stop");
                    EventBus.getDefault().unregister(syncManager);
                    syncManager.stop();
                    Timber.tag("XFA:SyncManager").d("stop: finished");
                    this.syncManager = null;
                }

                LocationTracker tracker = locationListener;

                if (tracker != null) {
                    LocationManager locationManager = tracker.locationManager;

                    if (locationManager != null) {
                        // Detaches the tracker as a listener from its LocationManager; a tracker
                        // without a LocationManager is simply dropped.
                        locationManager.removeUpdates(tracker);
                    }

                    locationListener = null;
                }

                if (adspaceManager != null) {
                    Timber.tag("AdspaceExchangeManager").d("stop");
                    adspaceManager = null;
                }

                running = false;
                // running is false from here on, so ScheduleChangeNotifyEvent and
                // LayoutModifiedEvent arriving during layoutManager.stop() do not start new work.
                layoutManager.stop();

                if (overlays != null) {
                    for (Layout L : overlays) {
                        L.stop(true);
                        L.destroy();
                    }

                    overlays.clear();
                }

                // All views are removed only after every overlay has been stopped and destroyed
                // above.
                scene.layout.removeAllViews();
            }

            if (scheduledOverlays != null) {
                scheduledOverlays.clear();
            }

            if (layoutActions != null) {
                layoutActions.clear();
            }
        } catch (Exception e) {
            Timber.tag("XFA:DisplayManager").d(
                ErrorMessages.appendExceptionMessage(e, new StringBuilder("stop: "))
            );
        }

        Timber.tag("XFA:DisplayManager").d("stopped");
    }

    /**
     * Builds a status text for display; the empty string is returned when there is no sync manager
     * or the display is neither lead nor follower. A follower line reads like "Sync: Follower",
     * then "Subscribed to: group:port (heartbeat: 5 seconds ago)", then "Offset: n"; a follower
     * whose subscriber is not bound reads "Sync: Lost follower".
     */
    public final String getSyncStatus() {
        SyncManager syncManager = this.syncManager;

        if (syncManager != null) {
            if (AppSettings.isSyncLead()) {
                return "Sync: Lead, Video Delay: " + AppSettings.syncVideoPauseDelay;
            }

            if (AppSettings.isSyncFollower()) {
                if (syncManager.subscriberBound) {
                    Period period = new Period(Xibo.getSyncHeartBeat(), new DateTime());

                    return "Sync: Follower\nSubscribed to: " + AppSettings.syncGroup
                            + ":" + AppSettings.syncPublisherPort
                            + " (heartbeat: " + PeriodFormat.getDefault().print(period)
                            + " ago)\nOffset: " + Xibo.syncOffset;
                }

                return "Sync: Lost follower";
            }
        }

        return "";
    }

    /**
     * One schedule pass: load, compare with what is playing, announce changes, run due commands
     * and arm the next pass. Results leave only through events (ScheduleActionsEvent,
     * ScheduleDefaultChangeNotifyEvent, ScheduleChangeNotifyEvent, TimedItems) and the alarm,
     * never by changing layoutManager directly. Any exception inside the main try is turned into a
     * retry 10 seconds later.
     */
    public final void updateSchedule(boolean force) {
        Timber.tag("XFA:DisplayManager").d("updateSchedule: force: %s", force);

        // A call that arrives while a pass is running is dropped unless force is true. A
        // forced call runs regardless of the flag.
        if (scheduleUpdating && !force) {
            Timber.tag("XFA:DisplayManager").i("updateSchedule: Schedule Update already running.");
        } else {
            scheduleUpdating = true;

            // sm.defaultLayout starts as this object's defaultLayout, which is what the
            // default-change test further down compares against.
            final ScheduleHelper sm = new ScheduleHelper(
                    getContext(),
                    adspaceManager,
                    statManager,
                    defaultLayout
            );

            // These are live references, not copies: they serve as the fallback schedule and as
            // the baseline for the change comparison. Only syncSchedules is read under
            // layoutManager.lock.
            ArrayList<ScheduledScene> existingSchedules = layoutManager.schedules;
            ArrayList<ScheduledScene> existingOverlays = scheduledOverlays;
            ArrayList<ScheduledScene> existingSyncSchedules;

            synchronized (layoutManager.lock) {
                existingSyncSchedules = layoutManager.syncSchedules;
            }

            ArrayList<LayoutChangeAction> existingOverrides = layoutActions;

            Layout currentLayout = layoutManager.currentLayout;
            // 0 stands for "nothing playing" when there is no current layout.
            int existingCurrentLayout = (currentLayout == null) ? 0 : currentLayout.layoutId;

            LocalDateTime currentTime = new LocalDateTime();

            sm.currentLayoutId = existingCurrentLayout;

            // changed starts true so that the licence status 3 path, which skips the comparison
            // block, always posts the splash as a change.
            boolean changed = true;
            boolean filesPresent = false;
            boolean checkSoon = false;
            LocalDateTime checkScheduleAt = null;

            try {
                ArrayList<ScheduledScene> layouts = new ArrayList<>();
                ArrayList<ScheduledScene> overlayLayouts = new ArrayList<>();
                ArrayList<ScheduledScene> syncLayouts = new ArrayList<>();
                ScheduledScene adspaceLayout = null;
                boolean scheduleLoaded;

                try {
                    // Licence status 3 skips loading entirely and schedules only the splash; any
                    // other status loads the schedule.
                    if (AppStatus.getLicenceStatus(sm.getAppContext()) != 3) {
                        try {
                            sm.loadSchedule();
                        } catch (InvalidScheduleException e) {
                            // On an invalid schedule the pass carries on with the previous main
                            // and overlay entries as its items, so playback is not emptied.
                            sm.scheduleItems.addAll(existingSchedules);
                            sm.scheduleItems.addAll(existingOverlays);

                            Timber.tag("XFA:ScheduleManager").i(
                                    "Reused the existing schedule of %s items after invalid schedule exception",
                                    sm.scheduleItems.size()
                            );
                        }

                        // Posted even when the schedule was reused; the ScheduleActionsEvent
                        // handler stores the list in webhookActions.
                        EventBus.getDefault().post(new ScheduleActionsEvent(sm.actions));

                        // existingOverrides is the same list as layoutActions, so removing
                        // serviced entries here prunes the live list before the rest are applied
                        // to sm.
                        if (existingOverrides.size() > 0) {
                            // Drop the overrides which have already been serviced
                            Iterator<LayoutChangeAction> overrides = existingOverrides.iterator();

                            while (overrides.hasNext()) {
                                if (overrides.next().isServiced()) {
                                    overrides.remove();
                                }
                            }

                            sm.applyOverrides(existingOverrides);
                        }

                        filesPresent = true;

                        // filesPresent becomes false at the first global dependant FileManager
                        // does not report as existing; later files are not checked.
                        for (String file : sm.globalDependants) {
                            if (!FileManager.getInstance(sm.getAppContext()).exists(sm.getAppContext(), file)) {
                                filesPresent = false;
                                break;
                            }
                        }

                        scheduleLoaded = true;
                    } else {
                        layouts.add(ScheduledScene.createSplash());
                        filesPresent = true;
                        scheduleLoaded = false;
                    }
                } catch (Exception e) {
                    // A failure while loading reports no missing files
                    filesPresent = true;
                    // Rethrown to the outer catch, which schedules a retry 10 seconds later;
                    // filesPresent was set first so this failure is not reported as missing files.
                    throw e;
                }

                // changed is reset to false and then set again by the tests below. An existing
                // entry with layoutId 0 always counts as a change, so a splash left from startup
                // is replaced once a real schedule loads.
                if (scheduleLoaded) {
                    changed = false;

                    for (ScheduledScene existing : existingSchedules) {
                        if (existing.layoutId == 0) {
                            changed = true;
                            break;
                        }
                    }

                    // An empty schedule falls back to the splash and always counts as a change.
                    if (sm.scheduleItems.size() == 0) {
                        layouts.add(ScheduledScene.createSplash());
                        checkSoon = false;
                        changed = true;
                    } else {
                        ArrayList<ScheduledScene> current = sm.currentItems();
                        // The time of the next start or end among all items; it may be null, which
                        // the cap below replaces.
                        checkScheduleAt = ScheduleHelper.nextChange(sm.scheduleItems);

                        ScheduledScene newDefault = null;

                        for (ScheduledScene item : current) {
                            if (item.isDefault) {
                                newDefault = item;
                                break;
                            }
                        }

                        // When no current item is flagged as default, the splash becomes the
                        // default.
                        if (newDefault == null) {
                            newDefault = ScheduledScene.createSplash();
                        }

                        // The default is announced only when it differs. The ScheduleDefaultChangeNotifyEvent handler
                        // in this class stores it in defaultLayout.
                        if (sm.defaultLayout == null || !sm.defaultLayout.equals(newDefault)) {
                            sm.defaultLayout = newDefault;
                            EventBus.getDefault().post(new ScheduleDefaultChangeNotifyEvent(sm.defaultLayout));
                        }

                        // Adspace is active only when enabled in settings and a manager exists;
                        // the adspace layout is then handed to buildPlaylist below as an extra
                        // entry.
                        if (AppSettings.isAdspaceEnabled && sm.adspaceManager != null) {
                            sm.adspaceManager.setActive(true);
                            adspaceLayout = sm.adspaceLayout();
                        } else if (sm.adspaceManager != null) {
                            sm.adspaceManager.setActive(false);
                        }

                        // checkSoon turns true when any current overlay is an override, which
                        // shortens the next check to 10 seconds.
                        overlayLayouts = ScheduleHelper.filterOverlays(current);

                        checkSoon = false;

                        for (ScheduledScene overlay : overlayLayouts) {
                            if (overlay.isOverride) {
                                checkSoon = true;
                                break;
                            }
                        }

                        layouts = new ArrayList<>();

                        // Override items that are not overlays replace the normal playlist
                        // outright; only when there are none is a playlist built from the normal
                        // items plus the adspace layout. Overrides also set checkSoon so their end
                        // is noticed quickly.
                        for (ScheduledScene item : current) {
                            if (item.isOverride && !item.isOverlay) {
                                layouts.add(item);
                            }
                        }

                        if (layouts.size() <= 0) {
                            layouts = sm.buildPlaylist(ScheduleHelper.filterNormal(current), adspaceLayout);
                        } else {
                            checkSoon = true;
                        }

                        // Only a sync follower fills syncLayouts; otherwise it stays empty and is
                        // compared as empty.
                        if (AppSettings.isSyncFollower()) {
                            syncLayouts = ScheduleHelper.filterSync(current);
                        }
                    }

                    // These three list comparisons rely on ScheduledScene.equals and on order; a
                    // reordered but otherwise equal list still counts as a change.
                    if (!changed && !layouts.equals(existingSchedules)) {
                        changed = true;
                    }

                    if (!changed && !overlayLayouts.equals(existingOverlays)) {
                        changed = true;
                    }

                    if (!changed && !syncLayouts.equals(existingSyncSchedules)) {
                        changed = true;
                    }
                }

                // The handler of this event replaces the schedules in layoutManager and
                // scheduledOverlays and switches layouts if the current one is gone.
                if (changed) {
                    Timber.tag("XFA:ScheduleManager").d(
                            "assessSchedule: Schedules are different - will post ScheduleChangeNotifyEvent");
                    EventBus.getDefault().post(new ScheduleChangeNotifyEvent(layouts, overlayLayouts, syncLayouts));
                }

                // The next check is never left more than 15 minutes away. Example: at 10:00 a
                // change due at 10:20 gives a check at 10:05, while a change due at 10:12 stays at
                // 10:12; null also gives 10:05.
                if (checkScheduleAt == null || checkScheduleAt.isAfter(currentTime.plusMinutes(15))) {
                    checkScheduleAt = currentTime.plusMinutes(5);
                }

                // Run any commands that are due, otherwise bring the next check forward to meet them
                for (ScheduledCommand command : sm.commands) {
                    if (!command.executed) {
                        if (command.time.isBefore(currentTime.minusMinutes(1))) {
                            continue;
                        }

                        if (command.time.isBefore(currentTime.plusSeconds(10))) {
                            try {
                                TaskDispatcher.runCommand(new ShellCommandTask(
                                        sm.getAppContext(),
                                        AppSettings.getCommandForCode(command.code)
                                ));
                                // Set only when runCommand returns, so a command whose code is
                                // unknown stays unexecuted and is tried again by the next pass if
                                // still inside the window.
                                command.executed = true;
                            } catch (NoSuchElementException e) {
                                TaskDispatcher.report(new LogWriter(sm.getAppContext(),
                                        1,
                                        "ScheduleManager - assessSchedule",
                                        "Unable to run command with code: " + command.code + ". " + e.getMessage()),
                                        true
                                );
                            }
                        } else if (command.time.isBefore(checkScheduleAt)) {
                            checkScheduleAt = command.time;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure anywhere above still arms an alarm, 10 seconds from now, so the
                // schedule is retried rather than left stale.
                Timber.tag("XFA:ScheduleManager").i("assessSchedule: unexpected error, will try again, e = %s", e.getMessage());
                checkScheduleAt = new LocalDateTime().plusSeconds(10);
            }

            // checkSoon wins over every other value, including a command time; otherwise a time
            // already in the past becomes five minutes from the pass start.
            if (checkSoon) {
                checkScheduleAt = new LocalDateTime().plusSeconds(10);
            } else if (checkScheduleAt.isBefore(currentTime)) {
                // Job overdue / should run.
                checkScheduleAt = currentTime.plusMinutes(5);
            }

            Timber.tag("XFA:ScheduleManager").d(
                    "assessSchedule: next run date is %s",
                    checkScheduleAt.toString(sm.dateFormatter)
            );

            Context appContext = sm.getAppContext();
            // A fixed request code of 0 with FLAG_UPDATE_CURRENT means each pass replaces the
            // single pending schedule alarm instead of adding another.
            PendingIntent pIntent = PendingIntent.getBroadcast(
                    appContext,
                    0,
                    new Intent(appContext, ScheduleChangeReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(
                Context.ALARM_SERVICE
            );

            // Exact alarms are used below Android 12 (S) or where the app may schedule them; from
            // 12 without that permission the system may defer the broadcast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        checkScheduleAt.toDateTime().getMillis(),
                        pIntent
                );
            } else {
                // Allow the alarm manager to decide when to run it
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        checkScheduleAt.toDateTime().getMillis(),
                        pIntent
                );
            }

            // Handled in this class, which stores the items, the missing-files flag and the next
            // check time used by HeartBeatEvent.
            EventBus.getDefault().post(
                new TimedItems(sm.scheduleItems, !filesPresent, checkScheduleAt)
            );

            // Reached on every path, including after an exception caught above, so later unforced
            // calls are accepted again.
            scheduleUpdating = false;
        }
    }

    // EventBus Consumers

    public void onEventAsync(ScheduleActionsEvent event) {
        // The list is replaced, not merged, so getAllActions only ever sees the latest schedule's
        // actions.
        webhookActions = event.elements;
    }

    /**
     * event.tick is shifted by the sync offset onto the local uptime clock before the Deadline is
     * posted; delay is only logged. Example: tick 50000 with offset 200 gives 50200, and at uptime
     * 50000 the switch is due in 200 ms.
     */
    public void onEventBackgroundThread(ScheduleTick event) {
        long tick = event.tick + Xibo.syncOffset;
        long delay = tick - SystemClock.uptimeMillis();

        Timber.tag("XFA:DisplayManager").i("SyncSubLayoutStart: scheduleId: %s, tick: %s, delay: %s", event.scheduleId, tick, delay);

        Layout nextLayout = layoutManager.nextLayout;

        // A missing next layout reads as scheduleId 0. On a mismatch the next layout is reselected
        // first. Either way the switch is timed at tick.
        if ((nextLayout == null ? 0 : nextLayout.layoutInfo.scheduleId) == event.scheduleId) {
            Timber.tag("XFA:DisplayManager").i("SyncSubLayoutStart: Next Layout set correctly");

            EventBus.getDefault().post(new Deadline(tick, true));
        } else {
            Timber.tag("XFA:DisplayManager").i("SyncSubLayoutStart: Next Layout incorrect, find sequence of next Layout and call prepare");

            // Reselects the next layout by schedule id; the Deadline below then switches to it at
            // the shared tick.
            layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);

            EventBus.getDefault().post(new Deadline(tick, true));
        }
    }

    /**
     * A delayed Deadline schedules prepareNextTask at event.tick; otherwise it runs at the next
     * turn of the main looper.
     */
    public void onEventMainThread(Deadline event) {
        try {
            if (event.delayed) {
                Timber.tag("XFA:DisplayManager").i("LayoutStartNextEvent: Yielding until %s", event.tick);
                // postAtTime takes an uptimeMillis value, so event.tick must be on that clock.
                // A time already passed runs as soon as possible.
                new Handler().postAtTime(layoutManager.prepareNextTask, event.tick);
            } else {
                Timber.tag("XFA:DisplayManager").i("LayoutStartNextEvent: call normal layout startNextLayout");
                new Handler().post(layoutManager.prepareNextTask);
            }
        } catch (Exception e) {
            Timber.tag("XFA:DisplayManager").e(
                    ErrorMessages.appendExceptionMessage(e, new StringBuilder("LayoutStartNextEvent: ")));
        }

        // Posted after either branch, even after an exception, so every layout switch also checks
        // the heartbeat interlock.
        EventBus.getDefault().post(new HeartBeatInterlockEvent());
    }

    /**
     * Loads a screenshot image that another program wrote to the path in event.value and submits
     * it like an internal capture. An empty or null path is reported and nothing else happens; any
     * read or decode failure goes to the catch and is reported.
     */
    public void onEventAsync(ExternalScreenShotEvent event) {
        if (Strings.isNullOrEmpty(event.value)) {
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "External ScreenShot Event without Path"),
                    true
            );
            return;
        }

        try {
            Context context = getContext();
            BitmapFactory.Options options = new BitmapFactory.Options();
            File file = new File(event.value);
            InputStream stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            // Built even when the screenshot is not submitted.
            ScreenShotTask task = new ScreenShotTask(context, bitmap);

            // The screenshot is submitted only while Xibo.isXmdsAvailable() holds; otherwise it is
            // decoded and dropped.
            if (Xibo.isXmdsAvailable()) {
                (task.lock = TaskDispatcher.instance).mainExecutor.execute(task);
            }
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    ErrorMessages.appendExceptionMessage(e, new StringBuilder("Failed to capture external screenshot: "))),
                    true
            );
        }
    }

    /**
     * Clears the pending request in memory and in default SharedPreferences first, then picks one
     * capture route. A device-specific broadcast with a file path; the screencap shell command
     * when the intent setting is "screencap"; a broadcast of any other configured action; or, with
     * no setting, a drawing of the root view into a bitmap. The first two routes write screen.jpg
     * under external storage and post a task with that path 10 seconds later.
     */
    @SuppressLint("WrongConstant")
    public void onEventMainThread(ScreenShotRequested event) {
        Context context = getContext();

        AppSettings.screenShotRequested = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final SharedPreferences.Editor editor = prefs.edit();

        // Stored as the string "false", not a boolean, matching how this key is written here.
        editor.putString("screenShotRequested", "false");

        editor.apply();

        // This branch is taken on one device family only and takes precedence over the
        // screenShotIntent setting.
        if (AppStatus.isPhilipsDevice()) {
            String outputPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";

            Intent intent = new Intent();
            intent.setAction("php.intent.action.TAKE_SCREENSHOT");
            intent.putExtra("filePath", outputPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Also deliver to receivers running in the background
                intent.addFlags(16777216);
            }

            player.sendBroadcast(intent);

            (new Handler()).postDelayed(
                    new NameEventTask(outputPath),
                    10000L
            );
        } else if (!Strings.isNullOrEmpty(AppSettings.screenShotIntent)
                && AppSettings.screenShotIntent.equalsIgnoreCase("screencap")) {

            String outputPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";

            TaskDispatcher.runCommand(new ShellCommandTask(
                    getContext(),
                    "/system/bin/screencap -p " + outputPath
            ));

            (new Handler()).postDelayed(
                    new TagEventTask(outputPath),
                    10000L
            );
        } else if (!Strings.isNullOrEmpty(AppSettings.screenShotIntent)) {
            // Use an intent to initiate the screenshot
            Intent intent = new Intent();

            // Whatever receiver handles this action is left to capture and deliver the image;
            // nothing here waits for or collects a file.
            intent.setAction(AppSettings.screenShotIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Also deliver to receivers running in the background
                intent.addFlags(16777216);
            }

            player.sendBroadcast(intent);
        } else {
            // Create a screen shot of the content view and submit that.
            View contentView = player.findViewById(android.R.id.content);
            // The root view covers the whole window, not only the content area, and the bitmap is
            // sized from it.
            contentView = contentView.getRootView();

            Bitmap img = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);

            contentView.draw(new Canvas(img));

            ScreenShotTask task = new ScreenShotTask(getContext(), img);

            // Same gate as the external screenshot: without XMDS availability the captured bitmap
            // is dropped.
            if (Xibo.isXmdsAvailable()) {
                (task.lock = TaskDispatcher.instance).mainExecutor.execute(task);
            }
        }
    }

    /**
     * An interval of 0 cancels the screenshot alarm; the PendingIntent is built with the same
     * receiver and request code 0 so that cancel matches it. Any other value reschedules it
     * through ScreenShotReceiver.
     */
    public void onEventBackgroundThread(ScreenShotIntervalEvent event) {
        if (AppSettings.screenShotRequestInterval == 0) {
            Context context = getContext();
            PendingIntent pIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    new Intent(context, ScreenShotReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE
            );

            alarmManager.cancel(pIntent);
        } else {
            ScreenShotReceiver.scheduleScreenShot(getContext());
        }
    }

    /**
     * A widget with no download record throws NotFoundException, which is ignored as nothing to
     * refresh. Otherwise a fetch is submitted when forced or when the cached data is no longer
     * valid.
     */
    public void onEventAsync(WidgetDataUpdateEvent event) {
        try {
            // Get the download associated with this
            CachedFile download = FileManager.findDownload(event.widgetId);

            // Fetch the new content data (if this is due for an update run)
            if (event.force || !download.isCacheValid()) {
                TaskDispatcher.submit(new RemoteResourceTask(getContext(), download));
            }
        } catch (NotFoundException e) {
            // Nothing to update for this widget
        } catch (Exception e) {
            Timber.tag("XFA:DisplayManager").e("onEventAsync: WidgetDataUpdateEvent: e = %s", e.getMessage());
        }
    }

    /**
     * Applies the lists announced by updateSchedule. Schedules and overlays are replaced even when
     * not running, so the next start() uses them. When running, overlays are reconciled, and a
     * current layout that is no longer scheduled is replaced at once.
     */
    public void onEventBackgroundThread(ScheduleChangeNotifyEvent event) {
        Timber.tag("XFA:DisplayManager").i("ScheduleChangeNotifyEvent: processing a change in the schedule");

        try {
            boolean noChange = layoutManager.replaceSchedule(event.layouts);
            // Clearing empties the list object the previous event stored, which is also the
            // baseline updateSchedule compares against on its next pass.
            scheduledOverlays.clear();

            // A clone keeps later changes to the event's list out of scheduledOverlays.
            scheduledOverlays = (ArrayList<ScheduledScene>) event.overlays.clone();
            layoutManager.replaceSyncSchedule(event.syncLayouts);

            if (!running) {
                Timber.tag("XFA:DisplayManager").d("ScheduleChangeNotifyEvent: display manager not running.");
                return;
            }

            EventBus.getDefault().post(new OverlayManageEvent());

            if (noChange) {
                Timber.tag("XFA:DisplayManager").d("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
                return;
            }

            Timber.tag("XFA:DisplayManager").d("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");

            LayoutManager manager = layoutManager;

            synchronized (manager.lock) {
                // syncTriggered is set under the manager's lock before the Deadline so
                // prepareNextTask sees it when it runs.
                manager.syncTriggered = true;
            }

            // A non-delayed Deadline stamped with the current uptime, so the next layout is
            // prepared immediately on the main thread.
            EventBus.getDefault().post(new Deadline(SystemClock.uptimeMillis(), false));
        } catch (Exception ex) {
            Timber.tag("XFA:DisplayManager").e("ScheduleChangeNotifyEvent: e = %s", ex.getMessage());
        }
    }

    public void onEventAsync(UpdateScheduleEvent event) {
        // event.on is used as the force flag, so a forced request bypasses the scheduleUpdating
        // guard.
        updateSchedule(event.on);
    }

    public void onEventAsync(TimedItems event) {
        // All three values come from the same pass; HeartBeatEvent later compares
        // nextScheduleCheck with the clock.
        nextScheduleLayouts = event.items;
        filesMissing = event.filesMissing;
        nextScheduleCheck = event.timestamp;
    }

    /**
     * Only runs when the player has a status report; its content is submitted under the name
     * "statusDialog", and any failure is reported at level 2.
     */
    public void onEventAsync(InfoScrapeEvent event) {
        try {
            if (player.statusReport != null) {
                TaskDispatcher.submit(
                    new StatusUpdateTask(getContext(), "statusDialog", player.statusReport.getContent())
                );
            }
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(getContext(),
                    2,
                    "XFA:DisplayManager",
                    ErrorMessages.appendExceptionMessage(e, new StringBuilder("Unable to scrape info screen. "))),
                    true
            );
        }
    }

    public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent event) {
        try {
            // Only this handler writes defaultLayout, so the next updateSchedule and
            // createDefaultLayout see the newly announced default.
            defaultLayout = event.item;
        } catch (Exception e) {
            Timber.tag("XFA:DisplayManager").e("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    /**
     * A layout with a variant other than "0" is an override shown for a LayoutChangeAction: its
     * action is removed and an unforced pass is requested. If no action matches, every action is
     * cleared, a forced pass is run and the current layout is expired. A variant "0" layout is
     * expired only when it is not an overlay.
     */
    public void onEventBackgroundThread(LayoutExpiredEvent event) {
        Timber.tag("XFA:DisplayManager").d("LayoutExpiredEvent: Layout expired: " + event.label);

        if (!event.layoutInfo.variant.equals("0")) {
            for (LayoutChangeAction layoutChangeAction : layoutActions) {
                if (layoutChangeAction.layoutId == event.layoutId && layoutChangeAction.uuid.equals(event.layoutInfo.variant)) {
                    Timber.tag("XFA:DisplayManager").d("LayoutExpiredEvent: Removing action and calling for assessing schedule.");

                    // The loop returns right after the removal, so the for-each iterator is never
                    // advanced over the changed list.
                    layoutActions.remove(layoutChangeAction);
                    updateSchedule(false);
                    return;
                }
            }

            Timber.tag("XFA:DisplayManager").e("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");

            layoutActions.clear();
            // Forced so the recovery pass runs even if another pass is in progress.
            updateSchedule(true);
            layoutManager.expireCurrentLayout();
        } else if (!event.layoutInfo.isOverlay) {
            layoutManager.expireCurrentLayout();
        }
    }

    public void onEventAsync(LayoutChangedEvent event) {
        try {
            // setNextLayout is called directly on an async thread; a NullPointerException from it
            // is logged and otherwise ignored.
            layoutManager.setNextLayout();
        } catch (NullPointerException e) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    public void onEventAsync(CollectNowEvent event) {
        // Starting XmdsService is the only effect here; PurgeAllEvent, LayoutChangeAction and XMR
        // "collectNow" all reach collection through this event.
        Intent service = new Intent(player.getApplicationContext(), XmdsService.class);
        // Start service
        player.getApplicationContext().startService(service);
    }

    public void onEventAsync(InstallUpdateEvent event) {
        Intent intent = new Intent(player.getApplicationContext(), InstallService.class);
        // The install location is passed through as the "apkLocation" extra exactly as received.
        intent.putExtra("apkLocation", event.value);
        player.getApplicationContext().startService(intent);
    }

    /**
     * Always unbinds first, so a reconfigure starts from an unbound state. When XMR is enabled it
     * then binds with the address and channel as extras; xmrBound becomes true only later, in
     * onServiceConnected.
     */
    public void onEventAsync(XmrReconfigureEvent event) {
        Timber.tag("XFA:DisplayManager").i(
                "XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s",
                xmrBound ? "bound" : "not bound",
                event.on
        );

        if (AppSettings.isXmrEnabled()) {
            stopXmr();

            Intent intent = new Intent(
                    player.getApplicationContext(),
                    XmrSubscriberService.class
            );

            intent.putExtra("XMR_ADDRESS", AppSettings.xmrNetworkAddress);
            intent.putExtra("XMR_CHANNEL", AppSettings.getXmrChannel());

            // BIND_AUTO_CREATE creates the service if it is not already running, so this single
            // call is enough to bring it up.
            player.getApplicationContext().bindService(intent, xmrConnection, Context.BIND_AUTO_CREATE);
        } else {
            stopXmr();
        }
    }

    /**
     * Drops a modified layout from the layout manager by id and, when overlays are running,
     * reconciles them too. Nothing happens while not running, and exceptions are ignored.
     */
    public void onEventBackgroundThread(LayoutModifiedEvent event) {
        try {
            if (!running) return;

            layoutManager.cancelLayout(event.layoutId);

            if (overlays.size() > 0) {
                EventBus.getDefault().post(new OverlayManageEvent());
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Measures the full display, then shrinks it when event.code is below 100, using event.code as
     * a percentage. Integer division is done before the multiply. Example: 1920x1080 at 50 with
     * tag "bottom-right" gives 950x500 (19*50, 10*50), x 970, y 580. At 100 or more the full
     * bounds are kept; x and y otherwise keep the measured origin.
     */
    public void onEventMainThread(DisplayResizeEvent event) {
        Bounds newBounds = loadDisplayBounds(true);

        int percent = event.code;

        if (percent < 100) {
            int fullWidth = newBounds.width;
            int fullHeight = newBounds.height;

            newBounds.width = (fullWidth / 100) * percent;
            newBounds.height = (fullHeight / 100) * percent;

            // Anchor to the right and/or bottom edge when requested
            if (event.tag.endsWith("-right")) {
                newBounds.x = fullWidth - newBounds.width;
            }

            if (event.tag.startsWith("bottom-")) {
                newBounds.y = fullHeight - newBounds.height;
            }
        }

        // Stored so getDisplayBounds returns these values until the next resize or start().
        displayBounds = newBounds;

        LayoutManager manager = layoutManager;

        Layout layout;

        layout = manager.currentLayout;

        if (layout != null) {
            // Each layout gets its own copy, so a later change to one Bounds object cannot move
            // the other layout.
            layout.resize(new Bounds(newBounds));
        }

        layout = manager.nextLayout;

        if (layout != null) {
            layout.resize(new Bounds(newBounds));
        }
    }

    public final Context getContext() {
        // Application context, so tasks and services started through it are not tied to the
        // activity.
        return player.getApplicationContext();
    }

    public void onEventAsync(PurgeAllEvent event) {
        Timber.tag("XFA:DisplayManager").i("PurgeAllEvent: we will delete the entire library and download fresh files.");

        // Called with two empty lists and true; CollectNowEvent is then posted so XmdsService runs
        // a collection straight away.
        FileManager.tidyLibrary(getContext(), new ArrayList<>(), new ArrayList<>(), true);

        EventBus.getDefault().post(new CollectNowEvent());
    }

    public void onEventAsync(LicenceCheckEvent event) {
        // A remote check runs first; a local check runs only when the remote one returns false or
        // throws. The outcome is stored, described in a JSON status document and sent with
        // StatusUpdateTask. It also decides whether the blacklist is refreshed or given error
        // 1000.
        Timber.tag("XFA:DisplayManager").e("LicenceCheckEvent: starting a manual licence check with email address %s", AppSettings.emailAddress);

        final JSONObject doc = new JSONObject();

        try {
            // A JSONException here leaves the two dates out but the check still runs.
            doc.put("installDate", AppStatus.getInstallDate(getContext()).getTime());
            doc.put("lastLicenceCheckDate", AppStatus.getLastLicenceCheck(getContext()).getTime());
        } catch (JSONException e) {
            Timber.tag("XFA:DisplayManager").e("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }

        boolean result;

        try {
            result = LicenceChecker.checkRemoteLicence(getContext());
        } catch (Exception e) {
            Timber.tag("XFA:DisplayManager").e("LicenceCheckEvent: Error from Remote: %s", e.getMessage());
            result = false;
        }

        if (!result) {
            try {
                result = LicenceChecker.checkLocalLicence(getContext());
            } catch (Exception e) {
                Timber.tag("XFA:DisplayManager").e("LicenceCheckEvent: Error from Local: %s", e.getMessage());
            }
        }

        Timber.tag("XFA:DisplayManager").i("LicenceCheckEvent: complete. Display is %s", result ? "licenced" : "not licenced");

        // Write the result
        Context context = getContext();
        // Stored under the AppStatus class monitor so concurrent writers of the licence state take
        // turns.
        synchronized (AppStatus.class) {
            AppStatus.storeLicence(context, result, true);
        }

        // Write some status information
        boolean clearBlacklist = false;

        try {
            boolean licenceOk = true;

            // A trial counts as acceptable here, so only the "Not licenced" branch adds the
            // blacklist entry. If any put throws, clearBlacklist stays false and the entry is
            // added even after a passing check.
            if (result) {
                doc.put("licenceResult", "Licensed fully");
            } else if (AppStatus.licenceType.equals("trial")) {
                doc.put("licenceResult", "Trial");
                doc.put("trialDaysRemaining", AppStatus.getTrialDaysRemaining(getContext()));
            } else {
                doc.put("licenceResult", "Not licenced");
                licenceOk = false;
            }

            clearBlacklist = licenceOk;
        } catch (JSONException e) {
            Timber.tag("XFA:DisplayManager").e("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }

        // Set blacklist if we aren't licenced
        if (clearBlacklist) {
            Blacklist.refresh();
        } else {
            Blacklist.add(new ErrorStatus(1000, "This display does not have a licence"));
        }

        // The document is sent whatever the result, so the status carries both dates and the
        // licence outcome.
        TaskDispatcher.submit(new StatusUpdateTask(
                getContext(),
                doc
        ));
    }

    public void onEventBackgroundThread(LayoutChangeAction event) {
        synchronized (eventLock) {
            // "replace" empties the stack before adding; any other mode appends, so queued actions
            // stack in arrival order.
            if (event.changeMode.equals("replace"))
                layoutActions.clear();

            layoutActions.add(event);

            // A downloadRequired action does not trigger a reassessment yet; it requests a collection.
            // The ReportFaultsEvent handler later clears downloadRequired on all actions and reassesses.
            if (event.downloadRequired) {
                EventBus.getDefault().post(new CollectNowEvent());
            } else {
                // Runs unforced, so it is dropped if a schedule pass is already in progress.
                updateSchedule(false);
            }
        }
    }

    public void onEventBackgroundThread(ReportFaultsEvent event) {
        // Does nothing without pending actions; otherwise every action is released and one
        // unforced pass is requested.
        if (layoutActions.size() > 0) {
            Timber.tag("XFA:DisplayManager").d("XmdsFullyProvisionedEvent: fully provisioned");

            // Clearing downloadRequired releases the actions held back by the LayoutChangeAction handler.
            for (LayoutChangeAction layoutAction : layoutActions) {
                layoutAction.downloadRequired = false;
            }

            updateSchedule(false);
        }
    }

    public void onEventBackgroundThread(RevertToScheduleEvent event) {
        if (layoutActions.size() > 0) {
            // Clearing the actions means the next pass builds the playlist without overrides.
            layoutActions.clear();

            updateSchedule(false);
        } else {
            Timber.tag("XFA:DisplayManager").i("RevertToScheduleAction: no active layout change actions");
        }
    }

    public void onEventMainThread(LocationReportEvent event) {
        LocationTracker tracker = locationListener;
        // Reports the tracker's last known location; locationListener is only non-null between
        // start() and stop().
        tracker.reportLocation(tracker.findLastLocation());
    }

    /**
     * Starts an overlay if needed and fixes the stacking order. Its regions come to the front
     * unless the current main layout has priority, in which case the main layout is brought
     * forward instead. requestLayout then re-measures the scene.
     */
    public void onEventMainThread(OverlayStartEvent event) {
        Timber.tag("XFA:DisplayManager").d("OverlayStartEvent: layoutId is %s", event.content.layoutId);

        try {
            if (!event.content.isActive()) {
                event.content.start();
            }

            final Layout currentLayout = layoutManager.currentLayout;
            boolean isCurrentPriority = (currentLayout != null && currentLayout.layoutInfo.hasPriority());

            if (!isCurrentPriority) {
                event.content.bringRegionsToFront();
            } else {
                layoutManager.bringLayoutToFront();
            }

            scene.layout.requestLayout();
        } catch (Exception ex) {
            Timber.tag("XFA:DisplayManager").e("OverlayStartEvent: e=%s", ex.getMessage());
        }
    }

    /**
     * Reconciles running overlays with scheduledOverlays in two passes, then records which view
     * ids must be kept. Pass one keeps a running overlay only if a scheduled entry equals its
     * layoutInfo and that entry's file modification time matches. Anything else gets an
     * OverlayStopEvent and is removed. Pass two creates and starts scheduled entries with no
     * running match, marking them valid or invalid by canRun.
     */
    public void onEventBackgroundThread(OverlayManageEvent event) {
        try {
            for (int cnt = 0; cnt < overlays.size(); cnt++) {
                Layout overlayLayout = overlays.get(cnt);

                boolean stillScheduled = false;

                for (ScheduledScene layoutNode : scheduledOverlays) {
                    File layoutFile = FileManager.fileFor(
                            player, layoutNode.fileName
                    );

                    // A changed file on disk makes the running overlay stale, so it is stopped
                    // here and rebuilt in the second pass.
                    long lastModified = layoutFile.lastModified();

                    if (layoutNode.equals(overlayLayout.layoutInfo) && lastModified == overlayLayout.fileModified) {
                        stillScheduled = true;
                        break;
                    }
                }

                if (!stillScheduled) {
                    // Stop the Overlay and Destroy
                    EventBus.getDefault().post(new OverlayStopEvent(overlayLayout));

                    // remove the layout from the overlay array
                    overlays.remove(overlayLayout);
                    // Steps back after the removal so the element that moved into this index is
                    // checked. Example: [A, B, C] with B removed at index 1 becomes [A, C]; index
                    // goes to 0 and then 1, so C is checked next.
                    cnt--;
                } else {
                    // Kept overlays are re-announced; the OverlayStartEvent handler starts only
                    // inactive ones and then fixes stacking.
                    EventBus.getDefault().post(new OverlayStartEvent(overlayLayout));
                }
            }

            for (ScheduledScene layoutNode : scheduledOverlays) {
                boolean layoutActive = false;

                for (Layout overlayLayout : overlays) {
                    // This match ignores the file time; stale overlays were already removed in
                    // pass one, so they are rebuilt below.
                    if (layoutNode.equals(overlayLayout.layoutInfo)) {
                        if (!overlayLayout.isActive()) {
                            EventBus.getDefault().post(new OverlayStartEvent(overlayLayout));
                        }

                        layoutActive = true;
                        break;
                    }
                }

                if (!layoutActive) {
                    // Create the Layout object and start again.
                    Layout layout = new Layout(
                        player,
                        getDisplayBounds(),
                        layoutNode,
                        scene
                    );

                    layout.constructFromFile();

                    // A layout that cannot run is destroyed straight away and its schedule entry
                    // marked invalid; it is not added to overlays.
                    if (layout.canRun()) {
                        layoutNode.valid = true;
                        overlays.add(layout);

                        EventBus.getDefault().post(new OverlayStartEvent(layout));
                    } else {
                        layoutNode.valid = false;
                        layout.destroy();
                    }
                }
            }

            // Rebuilt from scratch so only the instance ids of overlays still running are kept.
            scene.keepIds.clear();

            for (Layout layout : overlays) {
                scene.keepIds.add(layout.instanceId);
            }
        } catch (Exception ex) {
            Timber.tag("XFA:DisplayManager").e("OverlayManageEvent: e=%s", ex.getMessage());
        }
    }

    public void onEventAsync(CollectIntervalChanged event) {
        // Reschedules the XMDS collection alarm after the collection interval changes.
        XmdsServiceReceiver.scheduleXmdsService(getContext());
    }

    public void onEventAsync(ClearStatsAndLogsEvent event) {
        // Each purger has TaskDispatcher.instance stored in its lock field before being run on the
        // background executor, so the two purges run off this thread.
        StatPurger statPurger = new StatPurger(getContext());
        (statPurger.lock = TaskDispatcher.instance).backgroundExecutor.execute(statPurger);

        LogPurger logPurger = new LogPurger(getContext());
        (logPurger.lock = TaskDispatcher.instance).backgroundExecutor.execute(logPurger);
    }

    /**
     * Stops an active overlay, then destroys it once its stopping flag, read under the layout's
     * lock, is false. While still stopping, the same event is posted again every 500 ms until it
     * can be destroyed.
     */
    public void onEventMainThread(OverlayStopEvent event) {
        Timber.tag("XFA:DisplayManager").d("OverlayStartEvent: layoutId is ", event.content.layoutId);

        try {
            if (event.content.isActive()) {
                event.content.stop(false);
            }

            Layout layout = event.content;
            boolean stopping;

            synchronized (layout.lock) {
                stopping = layout.stopping;
            }

            if (stopping) {
                Timber.tag("XFA:DisplayManager").d("OverlayStartEvent: layout still stopping");

                // Wait for it to stop before we destroy it
                new Handler().postDelayed(() -> EventBus.getDefault().post(event), 500L);
            } else {
                // Reached only after stopping has cleared, so destroy never runs on a layout still
                // in the middle of stopping.
                event.content.destroy();
            }
        } catch (Exception ex) {
            Timber.tag("XFA:DisplayManager").e("OverlayEndEvent: e=", ex.getMessage());
        }
    }

    public void onEventAsync(CommandActionEvent event) {
        // The code is looked up in the settings; an unknown code throws NoSuchElementException,
        // which is reported as an unknown command.
        try {
            TaskDispatcher.runCommand(new ShellCommandTask(
                    getContext(),
                    AppSettings.getCommandForCode(event.commandCode)
            ));
        } catch (NoSuchElementException noSuchElementException) {
            TaskDispatcher.report(new LogWriter(getContext(),
                    1,
                    "XFA:DisplayManager",
                    "CommandActionEvent: Unknown Command"),
                    true
            );
        }
    }

    /**
     * Periodic health check. It clears the interlock entry and stamps lastHeartBeat, then probes
     * XMDS and checks XMR silence. It also checks the local web server, clears orphaned views and
     * reconfigures sync. A schedule pass is forced if the planned one was missed.
     */
    public void onEventAsync(HeartBeatEvent event) {
        Timber.tag("XFA:DisplayManager").i("HeartBeatEvent: Received at %s", (new DateTime()).toString());

        // Clear the heart beat interlock
        Blacklist.getInstance().entries.remove("HeartBeatInterlockEvent");

        // Write down when we were called
        lastHeartBeat = new LocalDateTime();

        // Network state is read once and reused by every test below.
        boolean isNetAvailable = NetworkStatus.isConnected(getContext());

        // A version of 0 from the probe counts as XMDS being unreachable. Xibo.xmdsAvailable also gates
        // screenshot submission.
        Xibo.xmdsAvailable = (XmdsBase.fetchXmdsVersion(getContext(), AppSettings.xmdsUrl + "?what", false) != 0);

        boolean xmdsAvailable = Xibo.isXmdsAvailable();

        // Has the last XMR message been more than 15 minutes ago?
        DateTime lastXmrMessage = Xibo.getLastXmrHeartbeat();
        // XMR counts as silent when its last heartbeat is more than 15 minutes old. Example: last
        // heartbeat 10:00, now 10:16, so 10:15 is before now and it is silent.
        BaseDateTime alarmCheck = lastXmrMessage.plusMinutes(15);

        long now = new DateTime().getMillis();

        boolean xmrSilent = alarmCheck.getMillis() < now;

        // A silent XMR is acted on only when the network and XMDS are both reachable; otherwise
        // the later branches report which of them is down.
        if (AppSettings.isXmrEnabled()
                && xmrSilent
                && isNetAvailable
                && xmdsAvailable) {

            // Issue a reconfigure
            Period downPeriod = new Period(Xibo.getLastXmrHeartbeat(), new DateTime());

            TaskDispatcher.report(new LogWriter(player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + PeriodFormat.getDefault().print(downPeriod)),
                    true
            );

            // Trigger reconfigure of XMR (will stop first)
            EventBus.getDefault().post(new XmrReconfigureEvent(0));
        } else if (!isNetAvailable) {
            // disconnectedSince may be null, and then the duration is left off the message.
            Period downPeriod = (NetworkStatus.disconnectedSince == null) ? null : new Period(NetworkStatus.disconnectedSince, new DateTime());
            TaskDispatcher.report(
                new LogWriter(
                    player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: Network currently down " + (downPeriod != null ? PeriodFormat.getDefault().print(downPeriod) : "")
                ),
                true
            );
        } else if (!xmdsAvailable) {
            // Network is available but XMDS is not
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: XMDS not available."),
                    true
            );
        }

        // Check the local web server
        if (webServer == null) {
            // A null server is restarted at once; the status request below is skipped.
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(),
                    2,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."),
                    true
            );

            startWebServer();
        } else {
            // A GET on the local "status" path; a non-2xx reply is thrown into the same catch as a
            // connection failure, and both restart the server.
            Request request = new Request.Builder()
                    .url(AppSettings.getLocalServerUrl() + "status")
                    .build();

            try {
                Response response = AppStatus.httpClient.newCall(request).execute();

                if (!response.isSuccessful()) {
                    throw new Exception("Web Server status return unsuccessful");
                }

                // Close the body.
                if (response.body() != null) {
                    // The body is closed so the HTTP client can release the connection.
                    response.body().close();
                }
            } catch (Exception e) {
                // Web Server isn't running
                TaskDispatcher.report(new LogWriter(player.getApplicationContext(),
                        1,
                        "XFA:DisplayManager",
                        ErrorMessages.appendExceptionMessage(e, new StringBuilder("HeartBeatEvent: Local Web Server isnt running. e = "))),
                        true
                );

                startWebServer();
            }
        }

        // Runs on the UI thread because it changes views in the scene.
        player.runOnUiThread(
            new ClearOrphansTask(scene)
        );

        // Posted on every heartbeat, so the sync setup is re-applied regularly, not only at
        // start().
        EventBus.getDefault().post(new SyncConfigureEvent());

        // A pass is forced once the planned check is more than 15 minutes overdue. Example: check
        // planned for 10:00, now 10:16, so 10:01 is after 10:00 and UpdateScheduleEvent is posted.
        if (nextScheduleCheck != null
                && (new LocalDateTime()).minusMinutes(15).isAfter(nextScheduleCheck)) {

            TaskDispatcher.report(new LogWriter(player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: "
                            + nextScheduleCheck.toString(org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))),
                    true
            );

            // trigger schedule task run
            EventBus.getDefault().post(new UpdateScheduleEvent(0));
        }
    }

    /**
     * Keeps overlays above the main layout after a widget change. The main layout is brought
     * forward first, then overlay regions are raised unless the current layout has priority, the
     * same rule OverlayStartEvent uses.
     */
    public void onEventMainThread(MediaSwitchedEvent event) {
        try {
            layoutManager.bringLayoutToFront();

            // Bring the overlays back to the front.
            final Layout currentLayout = layoutManager.currentLayout;

            boolean isCurrentPriority = (currentLayout != null && currentLayout.layoutInfo.hasPriority());

            if (!isCurrentPriority) {
                for (Layout overlay : overlays) {
                    overlay.bringRegionsToFront();
                }
            }

            scene.layout.requestLayout();
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(getContext(),
                    "XFA:DisplayManager",
                    ErrorMessages.appendExceptionMessage(e, new StringBuilder("RegionMediaSwitchedEvent: Cannot bring overlays on top: "))),
                    true
            );
        }
    }

    /**
     * Same schedule id check as ScheduleTick, but only reselects the next layout; no Deadline is
     * posted, so the switch waits for a later tick.
     */
    public void onEventBackgroundThread(NextScheduleEvent event) {
        Timber.tag("XFA:DisplayManager").i("SyncSubLayoutNext: scheduleId: %s", event.scheduleId);

        Layout nextLayout = layoutManager.nextLayout;

        // Is the next Layout set correctly?
        if ((nextLayout == null ? 0 : nextLayout.layoutInfo.scheduleId) == event.scheduleId) {
            Timber.tag("XFA:DisplayManager").d("SyncSubLayoutNext: Next Layout set correctly");
        } else {
            Timber.tag("XFA:DisplayManager").d("SyncSubLayoutNext: Next Layout incorrect, find sequence of next Layout and call prepare");

            layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);
        }
    }

    /**
     * Only a sync follower that is currently playing a sync event layout reacts, by posting a
     * no-argument Deadline to move playback on; any other state ignores the event.
     */
    public void onEventBackgroundThread(ScheduleRevertEvent event) {
        Timber.tag("XFA:DisplayManager").i("SyncSubScheduleNormal");

        if (AppSettings.isSyncFollower()) {
            final Layout currentLayout = layoutManager.currentLayout;

            final boolean currentSyncLayout;

            if (currentLayout == null) {
                currentSyncLayout = false;
            } else {
                currentSyncLayout = currentLayout.layoutInfo.isSyncEvent;
            }

            if (currentSyncLayout) {
                Timber.tag("XFA:DisplayManager").d("SyncSubScheduleNormal: currently synced, return to normal.");

                EventBus.getDefault().post(new Deadline());
            }
        }
    }

    public void onEventMainThread(SyncWidgetStartEvent event) {
        // The region change runs only while the current layout is active and, under the manager's
        // lock, only when the message is for the schedule now playing.
        if (layoutManager.isCurrentLayoutActive()) {
            LayoutManager manager = layoutManager;

            synchronized (manager.lock) {
                Layout currentLayout = manager.currentLayout;

                // event.scheduleId is compared with the layout's scheduleId, the same field the sync
                // handlers compare schedule ids against.
                if (currentLayout.layoutInfo.scheduleId == event.scheduleId) {
                    currentLayout.changeRegionToSequence(
                            event.sequence,
                            event.tick,
                            event.videoPauseTick,
                            event.region
                    );
                } else {
                    Timber.tag("XFA:LayoutManager").i(
                            "changeRegionToSequence: %s SyncSubWidgetStart. Message for Layout not currently running",
                            manager.currentLayout.describe()
                    );
                }
            }
        }
    }

    /**
     * Fires at most one action for an incoming webhook code. With no schedule webhook actions, no
     * overlays and no active layout there is nothing to match, so the event is ignored. Otherwise
     * actions from getAllActions are tried in order: current layout, then overlays, then schedule
     * actions.
     */
    public void onEventMainThread(WebHookTriggerActionEvent event) {
        if (webhookActions.size() <= 0 && overlays.size() <= 0) {
            LayoutManager manager = layoutManager;

            if (manager == null || !manager.isCurrentLayoutActive()) {
                Timber.tag("XFA:DisplayManager").i("WebHookTriggerActionEvent: Ignored as no running Layout");
                return;
            }
        }

        for (XfaAction action : getAllActions()) {
            // Only actions whose trigger type is "webhook" and whose trigger code equals the
            // event's code are considered.
            if (!action.triggerType.equals("webhook") || !event.triggerCode.equals(action.triggerCode)) {
                continue;
            }

            // A sourceId of 0 matches any source id; otherwise the action's sourceId must equal it.
            // readAndActionMessage always sends 0.
            if (event.sourceId != 0 && action.sourceId != event.sourceId) {
                continue;
            }

            // Check to see if the appropriate widget is showing.
            if (action.source.equals("widget")) {
                int widgetId = action.sourceId;
                LayoutManager manager = layoutManager;

                boolean matched = false;

                // Widget ids are compared as strings, so the numeric sourceId is turned into its
                // decimal text; the current layout is checked before the overlays.
                if (manager != null && manager.currentLayout.isWidgetShowing("" + widgetId)) {
                    matched = true;
                } else {
                    for (Layout overlay : overlays) {
                        if (overlay.isWidgetShowing("" + widgetId)) {
                            matched = true;
                            break;
                        }
                    }
                }

                if (!matched) {
                    continue;
                }
            }

            // Fire the action in 20ms
            new Handler().postDelayed(
                    new EventDispatchTask(action),
                    20L
            );

            // Stops after the first matching action, so later matches for the same code are not
            // fired.
            break;
        }
    }

    /**
     * Changes the timing of a widget in the current layout: "expire" moves its region on, "extend"
     * adds to its duration and "set" sets it. It only acts when a layout is scheduled and active,
     * and each change runs under the manager's lock against a layout that is still active.
     */
    public void onEventMainThread(WebHookDurationActionEvent e) {
        LayoutManager manager = layoutManager;

        if (manager != null
                && manager.schedules.size() > 0
                && layoutManager.isCurrentLayoutActive()) {

            int widgetId = e.widgetId;

            Layout currentLayout = layoutManager.currentLayout;
            // Stays -1 when no region's current media id equals the widget id, or when lookup
            // throws; -1 is then passed to the layout methods below unchanged.
            int regionId = -1;

            if (currentLayout != null) {
                try {
                    // Find the region id this belongs to
                    for (Region region : currentLayout.regions) {
                        if (region.currentMedia().mediaId.equals("" + widgetId)) {
                            // The region's string id must parse as a number; a non-numeric id
                            // throws, which ends the search and leaves -1.
                            regionId = Integer.parseInt(region.regionId);
                            break;
                        }
                    }
                } catch (Exception e2) {
                    // Give up
                }
            }

            switch (e.type) {
                case "expire": {
                    // Expire the currently running widget
                    LayoutManager lm = layoutManager;

                    synchronized (lm.lock) {
                        Layout layout = lm.currentLayout;

                        if (layout != null && layout.isActive()) {
                            lm.currentLayout.nextInRegion(regionId);
                        }
                    }

                    break;
                }

                case "extend": {
                    // Extend the visible duration for the given region
                    LayoutManager lm = layoutManager;
                    // For "extend" and "set", e.duration carries the duration.
                    int duration = e.duration;

                    synchronized (lm.lock) {
                        Layout layout = lm.currentLayout;

                        if (layout != null && layout.isActive()) {
                            lm.currentLayout.extendWidgetTime(regionId, duration);
                        }
                    }

                    break;
                }

                case "set": {
                    // Set the duration to the given value
                    LayoutManager lm = layoutManager;
                    int duration = e.duration;

                    synchronized (lm.lock) {
                        Layout layout = lm.currentLayout;

                        if (layout != null && layout.isActive()) {
                            lm.currentLayout.setWidgetValue(regionId, duration);
                        }
                    }

                    break;
                }

                default:
                    Timber.tag("XFA:DisplayManager").d("WebHookDurationActionEvent: unmatched trigger: %s",
                            e.type
                    );
            }
        } else {
            Timber.tag("XFA:DisplayManager").i("WebHookDurationActionEvent: Ignored as no running Layout");
        }
    }

    /**
     * Null until the first HeartBeatEvent, and the interlock check below is skipped while it is
     * null.
     */
    public LocalDateTime lastHeartBeat;

    /**
     * Detects a missed heartbeat alarm and logs the scene's view state. A miss means the last
     * heartbeat is older than the interval plus five minutes. Example: interval 600000 ms, last
     * 10:00, now 10:16, so 10:01 is after 10:00 and it counts as missed.
     */
    public void onEventAsync(HeartBeatInterlockEvent event) {
        // Check to see if heartbeat has been called within the specified interval plus 5 minutes
        if (lastHeartBeat != null && (new LocalDateTime()).minusMillis(HeartBeatReceiver.heartBeatInterval).minusMinutes(5).isAfter(lastHeartBeat)) {
            Timber.tag("XFA:DisplayManager").w(
                "HeartBeatInterlockEvent: We have missed our heart beat, try to restart that."
            );

            ErrorStatus missedHeartBeat = new ErrorStatus(
                1005,
                "Heartbeat missed. Android alarm missed."
            );

            // The key matches the one HeartBeatEvent removes, so the entry clears at the next
            // successful heartbeat.
            missedHeartBeat.key = "HeartBeatInterlockEvent";

            Blacklist.add(missedHeartBeat);

            // Generate a heart beat now
            EventBus.getDefault().post(new HeartBeatEvent());

            // After posting an immediate heartbeat, the alarm is set up again with 300000 passed
            // to scheduleHeartBeat.
            HeartBeatReceiver.scheduleHeartBeat(getContext(), 300000);
        }

        // Log the state of the scene
        SceneLayout scene = this.scene;
        JSONObject state = new JSONObject();
        JSONArray views = new JSONArray();
        int orphans = 0;

        try {
            for (int index = 0; index < scene.layout.getChildCount(); index++) {
                View child = scene.layout.getChildAt(index);
                JSONObject view = new JSONObject();
                view.put("id", child.getTag());
                view.put("view", scene.layout.indexOfChild(child));

                // A child without a tag throws here; the catch logs it and the partly built state
                // is still logged.
                if (scene.isOrphaned(child.getTag().toString())) {
                    orphans++;
                    view.put("orphaned", true);
                }

                views.put(view);
            }

            // Prior, current and next ids plus counts sit beside the per-view list so orphans can
            // be compared with the known ids.
            state.put("prior", scene.priorId);
            state.put("current", scene.currentId);
            state.put("next", scene.nextId);
            state.put("countOverlays", scene.keepIds.size());
            state.put("count", scene.layout.getChildCount());
            state.put("orphans", orphans);
            state.put("views", views);
        } catch (Exception e) {
            Timber.tag("XFA:Scene").d("logState: %s", e.getMessage());
        }

        Timber.tag("XFA:Scene").d("logState: %s", state.toString());
    }

    /**
     * Performs one user or webhook action on the active layout, serialised by eventLock and
     * debounced by actionInProgress. When no layout is active, or a previous action is still
     * within its 1500 ms window, the event is dropped. Otherwise the flag is set, the action runs
     * and ResetFlagTask is scheduled even if the action threw.
     */
    public void onEventMainThread(ExecuteActionEvent event) {
        Timber.tag("XFA:DisplayManager").d(
            "ExecuteActionEvent: received %s event to action.",
            event.item.actionType
        );

        synchronized (eventLock) {
            // Call the layout manager to perform a particular action on the current layout.
            LayoutManager layoutManager = this.layoutManager;

            if (layoutManager == null || !layoutManager.isCurrentLayoutActive()) {
                Timber.tag("XFA:DisplayManager").i("ExecuteActionEvent: layout not running");
                return;
            }

            if (actionInProgress) {
                Timber.tag("XFA:DisplayManager").i("ExecuteActionEvent: prior action still being handled.");
                return;
            }

            actionInProgress = true;

            try {
                XfaAction action = event.item;

                switch (action.actionType) {
                    case "next":
                        // "screen" advances the whole layout through prepareNextTask; any other
                        // target advances only the region targetId, under the manager's lock and
                        // only when the layout is active.
                        if (action.target.equals("screen")) {
                            new Handler().post(layoutManager.prepareNextTask);
                        } else {
                            synchronized (layoutManager.lock) {
                                Layout currentLayout = layoutManager.currentLayout;

                                if (currentLayout != null && currentLayout.isActive()) {
                                    layoutManager.currentLayout.nextInRegion(action.targetId);
                                }
                            }
                        }

                        break;

                    case "previous":
                        if (action.target.equals("screen")) {
                            // "screen" goes back a whole layout; any other target goes back within
                            // region targetId.
                            layoutManager.showPreviousLayout();
                        } else {
                            layoutManager.previousInRegion(action.targetId);
                        }

                        break;

                    case "navLayout":
                    case "navToLayout":
                        // Layout codes map to ids in FileManager's table; a missing code, or a
                        // null mapping that throws on unboxing, becomes 0, which is logged as not
                        // found.
                        FileManager library = FileManager.getInstance(getContext());
                        String layoutCode = action.layoutCode;

                        int layoutId;

                        try {
                            if (library.layoutCodes.containsKey(layoutCode)) {
                                layoutId = library.layoutCodes.get(layoutCode).intValue();
                            } else {
                                layoutId = 0;
                            }
                        } catch (NullPointerException e) {
                            layoutId = 0;
                        }

                        if (layoutId != 0) {
                            layoutManager.changeLayout(layoutId);
                        } else {
                            Timber.tag("XFA:DisplayManager").i("ExecuteActionEvent: layout code %s not found", action.layoutCode);
                        }

                        break;

                    case "navWidget":
                        // When the main layout's drawer does not hold this widget id, overlays
                        // are searched by their drawer. The first overlay that holds the widget
                        // is used.
                        if (!layoutManager.hasDrawerWidget(action.widgetId)) {
                            // Look for an overlay holding this widget
                            for (Layout layout : overlays) {
                                Region drawer = layout.drawer;

                                if (drawer != null && drawer.findWidget(action.widgetId) != null) {
                                    if (action.target.equals("screen")) {
                                        layout.showWidget(action.widgetId);
                                    } else {
                                        layout.showWidget(action.targetId, action.widgetId);
                                    }

                                    break;
                                }
                            }
                        } else if (action.target.equals("screen")) {
                            // The main layout holds the widget: "screen" shows it on the layout,
                            // any other target shows it in region targetId.
                            layoutManager.showWidget(action.widgetId);
                        } else {
                            layoutManager.showWidget(action.targetId, action.widgetId);
                        }

                        break;

                    case "command":
                        // Execute the command if the action is targeted to the screen
                        if (action.target.equals("screen")) {
                            // An unknown command code throws NoSuchElementException here, which
                            // the outer catch logs.
                            TaskDispatcher.runCommand(new ShellCommandTask(
                                    player.getApplicationContext(),
                                    AppSettings.getCommandForCode(action.commandCode)
                            ));
                        } else {
                            Timber.tag("XFA:DisplayManager").i("ExecuteActionEvent: command actions must be targeted to the screen");
                        }

                        break;

                    default:
                        Timber.tag("XFA:DisplayManager").i("ExecuteActionEvent: unknown action type %s", action.actionType);
                }
            } catch (Exception ex) {
                Timber.tag("XFA:DisplayManager").e("ExecuteActionEvent: exception = %s", ex.getMessage());
            }

            // Clear the actionInProgress flag after 1500ms
            (new Handler()).postDelayed(
                new ResetFlagTask(this),
                1500L
            );
        }
    }

    /**
     * Tracks proof-of-play sessions keyed by event.label. A start event opens a StatRecord,
     * replacing any open record with the same label. An end event closes it, adds engagement tags
     * and, when enabled, hands a copy to the background executor. layout_end also counts plays per
     * schedule and may request a schedule pass.
     */
    public void onEventAsync(SessionState event) {
        StatManager statManager = this.statManager;

        if (statManager != null) {
            try {
                // StatManager.lock is static, so opening, closing and counting records are atomic
                // across all stat manager instances.
                synchronized (StatManager.lock) {
                    String key = event.label;

                    Timber.tag("XFA:StatManager").d("playbackStateChangedEvent: %s. key: %s", event.sessionName, key);

                    if (!event.sessionName.equals("layout_end") && !event.sessionName.equals("widget_end")) {
                        if (event.sessionName.equals("layout_start")) {
                            StatRecord record = new StatRecord(statManager.context, event.scheduleId, event.layoutId);
                            record.fromTime = event.time;

                            if (AppSettings.recordGeoLocationOnProofOfPlay && LocationTracker.locationUpdated) {
                                Engagement location = Engagement.fromLocation(LocationTracker.lastLocation);
                                record.engagements.add(location);
                            }

                            // Keyed by label, so the matching end event must carry the same label
                            // to close this record.
                            statManager.openRecords.put(key, record);
                        } else if (event.sessionName.equals("widget_start")) {
                            StatRecord record = new StatRecord(statManager.context, event.scheduleId, event.layoutId, event.mediaId);
                            record.fromTime = event.time;

                            if (AppSettings.recordGeoLocationOnProofOfPlay && LocationTracker.locationUpdated) {
                                Engagement location = Engagement.fromLocation(LocationTracker.lastLocation);
                                record.engagements.add(location);
                            }

                            statManager.openRecords.put(key, record);
                        } else {
                            Timber.tag("XFA:StatManager").i("Unknown record type: %s", event.sessionName);
                        }
                    } else {
                        if (statManager.openRecords.containsKey(key)) {
                            StatRecord record = statManager.openRecords.get(key);
                            Objects.requireNonNull(record);
                            record.toTime = event.time;
                            statManager.openRecords.remove(key);

                            // Add the overlapping time of each running entry as a tag
                            entries:
                            for (StatRecord entry : statManager.entries) {
                                // Each running entry adds its overlap with this record as a tag:
                                // an existing tag with the same text has its level raised and its
                                // seconds added, else a new tag is added at level 1. Example:
                                // "promo" at level 1 with 10 seconds and a 30 second overlap
                                // becomes level 2 with 40.
                                for (Engagement tag : record.engagements) {
                                    if (tag.text.equals(entry.tag)) {
                                        tag.level++;
                                        int duration = tag.code;
                                        tag.code = entry.overlapSeconds(record.fromTime, record.toTime) + duration;
                                        // After the first matching tag, moves straight to the next
                                        // running entry, so a new tag is added only when no tag
                                        // matched.
                                        continue entries;
                                    }
                                }

                                Engagement tag = new Engagement();
                                tag.text = entry.tag;
                                tag.level = 1;
                                tag.code = entry.overlapSeconds(record.fromTime, record.toTime);
                                record.engagements.add(tag);
                            }

                            if (AppSettings.recordGeoLocationOnProofOfPlay && LocationTracker.locationUpdated) {
                                record.addTags(Engagement.listFromLocation(LocationTracker.lastLocation));

                                int seconds;

                                if (record.fromTime != null && record.toTime != null) {
                                    seconds = Seconds.secondsBetween(record.fromTime, record.toTime).getSeconds();
                                } else {
                                    seconds = 0;
                                }

                                for (Engagement tag : record.engagements) {
                                    if (tag.text.startsWith("LOCATION")) {
                                        // Location tags are given the whole record's duration in
                                        // seconds, or 0 when either time is missing.
                                        tag.code = seconds;
                                    }
                                }
                            }

                            // Each tag carried by the event gets the full record duration at level
                            // 1.
                            for (String name : event.tags) {
                                int seconds;

                                if (record.fromTime != null && record.toTime != null) {
                                    seconds = Seconds.secondsBetween(record.fromTime, record.toTime).getSeconds();
                                } else {
                                    seconds = 0;
                                }

                                Engagement tag = new Engagement();
                                tag.text = name;
                                tag.code = seconds;
                                tag.level = 1;
                                record.engagements.add(tag);
                            }

                            if (event.enabled) {
                                // A copy is queued so later changes to the record cannot alter
                                // what is written; nothing is queued unless stats are enabled as
                                // well.
                                StatRecord copy = new StatRecord(record);

                                if (AppSettings.statsEnabled) {
                                    (copy.lock = TaskDispatcher.instance).backgroundExecutor.execute(copy);
                                }
                            }
                        } else {
                            Timber.tag("XFA:StatManager").i(
                                    "Closing stat record without an associated opening record, %s event is: layoutId=%s, widgetId=%s",
                                    event.sessionName,
                                    event.layoutId,
                                    event.mediaId
                            );
                        }

                        if (event.sessionName.equals("layout_end")) {
                            // Counts are per day
                            if (statManager.lastReset.isBefore(new LocalDateTime().withMinuteOfHour(0))) {
                                statManager.valueCache.clear();
                            }

                            int scheduleId = event.scheduleId;
                            int count;

                            // A missing or null count starts from 0, and the stored value is that
                            // count plus one.
                            if (statManager.valueCache.containsKey(scheduleId)) {
                                try {
                                    count = statManager.valueCache.get(scheduleId).intValue();
                                } catch (NullPointerException e) {
                                    count = 0;
                                }
                            } else {
                                count = 0;
                            }

                            statManager.valueCache.put(scheduleId, count + 1);
                            statManager.lastReset = new LocalDateTime();

                            // Once the cached value for this schedule reaches event.maxPlaysPerHour, a
                            // schedule pass is requested. A retries value of 0 never triggers it.
                            if (event.maxPlaysPerHour > 0 && statManager.getCachedValue(event.scheduleId) >= event.maxPlaysPerHour) {
                                // trigger schedule task run
                                EventBus.getDefault().post(new UpdateScheduleEvent());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Timber.tag("XFA:StatManager").e("Error processing playback state change: e = %s", ex.getMessage());
            }
        }
    }

    public void onEventAsync(ViewStateEvent event) {
        StatManager statManager = this.statManager;

        if (statManager != null) {
            synchronized (StatManager.lock) {
                ListIterator<StatRecord> iterator = statManager.entries.listIterator();

                if (!iterator.hasNext()) {
                    throw null;
                }

                String key = iterator.next().tag;
                throw null;
            }
        }
    }

    public void onEventAsync(AdsUpdatedEvent event) {
        AdspaceExchangeManager manager = adspaceManager;

        if (manager != null) {
            // Skipped when no ad manager exists, which is the case outside a running period.
            manager.prefetchAll();
        }
    }

    public void onEventAsync(AdStateEvent event) {
        AdspaceExchangeManager manager = adspaceManager;

        if (manager != null) {
            // Synchronises on the manager object itself, not on manager.lock, which the unwrap
            // handler uses.
            synchronized (manager) {
                manager.refreshAds(false);
            }
        }
    }

    /**
     * Resolves wrapper ads under the manager's lock. Each unresolved wrapper that is not already
     * resolving and whose partner is not rate limited is marked resolving and removed from the
     * list. The creatives it resolves to are collected and appended only after the loop. A wrapper
     * that fails to resolve is removed and nothing replaces it.
     */
    public void onEventAsync(UnwrapRequestEvent event) {
        AdspaceExchangeManager manager = adspaceManager;

        if (manager != null) {
            Timber.tag("AdspaceExchangeManager").d("unwrapAds: unwrapping ads");

            synchronized (manager.lock) {
                if (manager.ads.size() > 0) {
                    ArrayList<Creative> unwrapped = new ArrayList<>();
                    Iterator<Creative> iterator = manager.ads.iterator();

                    while (iterator.hasNext()) {
                        Creative ad = iterator.next();

                        if (ad.isWrapper && !ad.resolved) {
                            if (ad.resolving) {
                                Timber.tag("AdspaceExchangeManager").d("unwrapAds: ad %s already resolving", ad.name);
                                continue;
                            }

                            if (manager.isRateLimited(ad.partner)) {
                                Timber.tag("AdspaceExchangeManager").d("unwrapAds: ad partner %s is rate limited", ad.partner);
                                continue;
                            }

                            Timber.tag("AdspaceExchangeManager").d("unwrapAds: resolving %s", ad.name);
                            ad.resolving = true;
                            // Removing through the iterator is the only safe way to change
                            // manager.ads while it is being walked.
                            iterator.remove();

                            try {
                                unwrapped.addAll(manager.resolveWrapper(ad.wrapperUrl, ad));
                                Timber.tag("AdspaceExchangeManager").d("unwrapAds: resolved %s", ad.name);
                            } catch (Exception e) {
                                Timber.tag("AdspaceExchangeManager").i("unwrapAds: wrapped ad did not resolve. %s", e.getMessage());
                            }
                        }
                    }

                    Timber.tag("AdspaceExchangeManager").d("unwrapAds: adding %s unwrapped ads.", unwrapped.size());
                    // Added after iteration ends, so the new creatives are not revisited in this
                    // pass.
                    manager.ads.addAll(unwrapped);
                    unwrapped.clear();
                }
            }
        }
    }

    /**
     * Order is current layout, then overlays, then schedule actions; WebHookTriggerActionEvent
     * fires the first match, so earlier sources win. Only the current layout's list is read under
     * the manager's lock.
     */
    public final ArrayList<XfaAction> getAllActions() {
        ArrayList<XfaAction> actions = new ArrayList<>();
        LayoutManager manager = layoutManager;

        if (manager != null) {
            ArrayList<XfaAction> currentActions;

            synchronized (manager.lock) {
                Layout currentLayout = manager.currentLayout;
                currentActions = currentLayout != null ? currentLayout.actions : new ArrayList<>();
            }

            actions.addAll(currentActions);
        }

        for (Layout overlay : overlays) {
            actions.addAll(overlay.actions);
        }

        actions.addAll(webhookActions);

        return actions;
    }

    /**
     * Returns the ad manager or throws. With no manager, an Exception is created and rethrown
     * through sneakyThrow, so callers receive a checked Exception this method does not declare.
     */
    public final AdspaceExchangeManager getAdspaceManager() {
        try {
            AdspaceExchangeManager manager = this.adspaceManager;

            if (manager == null) {
                throw new Exception("Adspace Exchange Manager not initialised");
            }

            return manager;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a copy of the cached bounds unless refresh is set or nothing is cached; a fresh
     * result is not cached here, callers store it. A screenDimensions setting such as
     * "0,0,1280,720" is parsed as x, y, width and height. Fewer than four parts or a non-numeric
     * part falls to the catch, which measures the display with getSize.
     */
    @SuppressLint("NewApi")
    public final Bounds loadDisplayBounds(boolean refresh) {
        Bounds current = this.displayBounds;

        if (current != null && !refresh) {
            return new Bounds(current);
        }

        Bounds displayBounds;

        try {
            if (!Strings.isNullOrEmpty(AppSettings.screenDimensions)) {
                // Manually parse out string
                String[] parts = AppSettings.screenDimensions.split(",");

                if (parts.length < 4) {
                    throw new Exception("Incorrect Dimensions string");
                }

                displayBounds = new Bounds(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3])
                );

            } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                // For one manufacturer the system display metrics are used instead of the window
                // manager's real size.
                displayBounds = new Bounds(
                    0,
                    0,
                    Resources.getSystem().getDisplayMetrics().widthPixels,
                    Resources.getSystem().getDisplayMetrics().heightPixels
                );
            } else {
                Point size = new Point();

                // getRealSize reports the full display size, including areas covered by system
                // bars.
                player.getWindowManager().getDefaultDisplay().getRealSize(size);

                displayBounds = new Bounds(
                    0,
                    0,
                    size.x,
                    size.y
                );
            }
        } catch (Exception e) {
            Point size = new Point();

            player.getWindowManager().getDefaultDisplay().getSize(size);

            displayBounds = new Bounds(
                0,
                0,
                size.x,
                size.y
            );
        }

        return displayBounds;
    }

    @SuppressLint("NewApi")
    public final Bounds getDisplayBounds() {
        // Uses the cache when present, so between resizes every layout gets a copy of the same
        // bounds.
        return loadDisplayBounds(false);
    }

    /**
     * Overlay Layout objects currently built; changed by the OverlayManageEvent handler and
     * emptied by stop() after each one is stopped and destroyed.
     */
    public ArrayList<Layout> overlays;

    /**
     * The full item list of the latest schedule pass, stored from TimedItems.
     */
    public ArrayList<ScheduledScene> nextScheduleLayouts;

    /**
     * Builds the default layout from defaultLayout, falling back to the splash when construction
     * throws or canRun is false. A null defaultLayout goes straight to the splash. A failure while
     * building the splash itself is not caught and propagates to the caller.
     */
    public final Layout createDefaultLayout() throws Exception {
        Layout defaultLayout;

        if (this.defaultLayout != null) {
            try {
                defaultLayout = new Layout(
                        this.player,
                        loadDisplayBounds(false),
                        this.defaultLayout,
                        scene
                );

                defaultLayout.constructFromFile();

                if (!defaultLayout.canRun()) {
                    // Drop through to the splash screen
                    throw new Exception("canRun Test");
                }
            } catch (Exception e) {
                Timber.tag("XFA:DisplayManager").i("Default Layout Failed: %s", e.getMessage());

                defaultLayout = new Layout(
                        this.player,
                        loadDisplayBounds(false),
                        ScheduledScene.createSplash(),
                        scene
                );

                defaultLayout.constructFromFile();
            }
        } else {
            defaultLayout = new Layout(
                this.player,
                loadDisplayBounds(false),
                ScheduledScene.createSplash(),
                scene
            );

            defaultLayout.constructFromFile();
        }

        return defaultLayout;
    }

    /**
     * Binding callbacks for the XMR subscriber service; onServiceConnected registers xmrListener
     * so messages flow into readAndActionMessage.
     */
    public final ServiceConnection xmrConnection = new ServiceConnection() {
        // A local binder is used directly; otherwise a Stub.Proxy is made for the remote one. A
        // null binder leaves xmrSubscriber null, so register throws NullPointerException, which is
        // reported and clears xmrBound.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            xmrBound = true;

            if (service == null) {
                xmrSubscriber = null;
            } else {
                IInterface local = service.queryLocalInterface("uk.org.galrivio.xmr.IXmrSubscriberService");
                xmrSubscriber = local instanceof XmrSubscriberBinder
                        ? (XmrSubscriberBinder) local
                        : new XmrSubscriberBinder.Stub.Proxy(service);
            }

            try {
                xmrSubscriber.register(xmrListener);
            } catch (RemoteException e) {
                TaskDispatcher.report(new LogWriter(getContext(),
                        1,
                        "XFA:DisplayManager",
                        "mXmrConnection: Remote exception registering XmrActivity Interface"),
                        true
                );

                xmrBound = false;
            } catch (NullPointerException e) {
                TaskDispatcher.report(new LogWriter(getContext(),
                        1,
                        "XFA:DisplayManager",
                        "mXmrConnection: NPE registering XmrActivity Interface"),
                        true
                );

                xmrBound = false;
            }
        }

        // Clears the bound flag and subscriber and unbinds this connection, so a later
        // XmrReconfigureEvent starts from scratch.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            TaskDispatcher.report(new LogWriter(getContext(),
                    1,
                    "XFA:DisplayManager",
                    "mXmrConnection: ServiceConnection has disconnected"),
                    true
            );

            xmrBound = false;
            xmrSubscriber = null;
            getContext().unbindService(xmrConnection);
        }
    };

    /**
     * Receives XMR messages on a binder thread; XMR heartbeats only stamp lastXmrHeartbeat, which
     * HeartBeatEvent compares against 15 minutes.
     */
    public final XmrListener.Stub xmrListener = new XmrListener.Stub() {
        @Override
        public void onMessage(XmrMessage m) {
            // Error messages are reported. Type "H" messages only stamp Xibo.lastXmrHeartbeat with
            // the receipt time. Everything else is decoded and actioned.
            if (m.error) {
                TaskDispatcher.report(
                    new LogWriter(
                        getContext(),
                        1,
                        "mXmrActivity",
                        m.payload
                    ),
                    true
                );
            }
            else if (m.type.equalsIgnoreCase("H")) {
                // Heartbeat from XMR
                Xibo.lastXmrHeartbeat = new DateTime();
            }
            else {
                readAndActionMessage(
                    getContext(),
                    m.channel,
                    m.payload
                );
            }
        }
    };

    /**
     * Decodes a payload with the channel and server key, parses it as JSON and rejects it once
     * createdDt plus ttl seconds has passed. Otherwise it maps the "action" field to one EventBus
     * event. Example: created at 10:00:00 with ttl 120 expires at 10:02:00, so it is dropped at
     * 10:03. Any failure, including a missing field, is logged and the message ignored.
     */
    private void readAndActionMessage(Context context, String channel, String message) {
        try {
            Timber.tag("Subscriber").d("readAndActionMessage: received a message");

            message = NetworkStatus.decodeMessage(
                    message,
                    channel,
                    AppSettings.serverKey
            );

            JSONObject msg = new JSONObject(message);

            BaseDateTime createdTime = org.joda.time.format.DateTimeFormat
                    .forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                    .parseDateTime(msg.getString("createdDt"));

            LocalDateTime expireTime = new LocalDateTime(createdTime.getMillis(), createdTime.getChronology()).plusSeconds(msg.getInt("ttl"));

            if (expireTime.isBefore(new LocalDateTime())) {
                throw new Exception("Message Expired at " + expireTime.toString());
            }

            String action = msg.getString("action");

            if (action.equals("collectNow")) {
                EventBus.getDefault().post(new CollectNowEvent());
            }
            else if (action.equals("dataUpdate")) {
                int mediaId = msg.getInt("widgetId");
                EventBus.getDefault().post(new WidgetDataUpdateEvent(mediaId));
            }
            else if (action.equals("screenShot")) {
                EventBus.getDefault().post(new ScreenShotRequested());
                EventBus.getDefault().post(new InfoScrapeEvent());
            }
            else if (action.equals("changeLayout")) {
                int layoutId = msg.getInt("layoutId");
                int duration = msg.getInt("duration");

                boolean downloadRequired = msg.getBoolean("downloadRequired");

                String changeMode = msg.getString("changeMode");

                // changeMode is passed through as sent, so "replace" clears pending overrides in
                // the LayoutChangeAction handler.
                EventBus.getDefault().post(new LayoutChangeAction(changeMode, layoutId, duration, downloadRequired));
            }
            else if (action.equals("overlayLayout")) {
                int layoutId = msg.getInt("layoutId");
                int duration = msg.getInt("duration");

                boolean downloadRequired = msg.getBoolean("downloadRequired");

                // overlayLayout queues an action with isOverlay already set and never uses
                // replace mode.
                LayoutChangeAction dlAction = new LayoutChangeAction("queue", layoutId, duration, downloadRequired);
                dlAction.isOverlay = true;

                EventBus.getDefault().post(dlAction);
            }
            else if (action.equals("revertToSchedule")) {
                EventBus.getDefault().post(new RevertToScheduleEvent());
            }
            else if (action.equals("commandAction")) {
                String commandCode = msg.getString("commandCode");
                EventBus.getDefault().post(new CommandActionEvent(commandCode));
            }
            else if (action.equals("clearStatsAndLogs")) {
                EventBus.getDefault().post(new ClearStatsAndLogsEvent());
            }
            else if (action.equals("licenceCheck")) {
                EventBus.getDefault().post(new LicenceCheckEvent());
            }
            else if (action.equals("triggerWebhook")) {
                String code = msg.getString("triggerCode");
                // A sourceId of 0 lets the webhook match actions from any source.
                EventBus.getDefault().post(new WebHookTriggerActionEvent(code, 0));
            }
            else if (action.equals("purgeAll")) {
                EventBus.getDefault().post(new PurgeAllEvent());
            }
            else {
                Timber.tag("Subscriber").i("readAndActionMessage: Unknown Action Received: %s", action);
            }

            // Logged after dispatch, so an unknown action is logged twice, once as unknown and
            // once as opened.
            Timber.tag("Subscriber").i("readAndActionMessage: Opened: %s", message);
        }
        catch (Exception e) {
            Timber.tag("Subscriber").e("readAndActionMessage: Unable to open message: %s/%s", e.getClass().getCanonicalName(), e.getMessage());
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves unchanged and unchecked; the
        // RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Same result and same undeclared Exception as getAdspaceManager.
     */
    public final AdspaceExchangeManager getAdManager() {
        return getAdspaceManager();
    }

    /**
     * Same as isLayoutActionFulfilled, including the serviceCount increment on each call.
     */
    public final boolean isActionFulfilled(ScheduledScene scheduledScene) {
        return isLayoutActionFulfilled(scheduledScene);
    }
}
