package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;

import com.github.anrwatchdog.ANRWatchDog;
import com.signage.jaesggaklo.BuildConfig;

import app.layout.AnrHandler;

import logging.LogTree;

import java.util.Calendar;
import java.util.Date;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;
import org.joda.time.DateTime;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import timber.log.Timber;

/**
 * The main application class
 */
public class Xibo extends Application {

    public static DateTime lastXmrHeartbeat;
    public static DateTime lastSyncMessage;
    public static Date lastActivityTime;

    /**
     * Computed on first call and not recomputed here once set. Each caller gets its own DateTime
     * built from the cached one.
     */
    public static DateTime getLastSyncMessage() {
        if (lastSyncMessage == null) {
            DateTime now = new DateTime();
            lastSyncMessage = now.minusMonths(1).withTimeAtStartOfDay();
        }

        return new DateTime(lastSyncMessage);
    }

    public static DateTime getLastXmrHeartbeat() {
        if (lastXmrHeartbeat == null) {
            DateTime now = new DateTime();
            lastXmrHeartbeat = now.minusMonths(1).withTimeAtStartOfDay();
        }

        return new DateTime(lastXmrHeartbeat);
    }

    //region: Are we actively in use

    public static boolean xmdsAvailable = true;

    public static long syncOffset = 0;

    /**
     * Has the app been active within the last five minutes
     */
    public static synchronized boolean isRecentlyActive() {
        // Null means setActive(false) ran or no activity has been marked yet.
        if (lastActivityTime == null) {
            return false;
        }

        Calendar roughlyFiveMinutesAgo = Calendar.getInstance();
        Date now = new Date();
        roughlyFiveMinutesAgo.setTime(now);
        roughlyFiveMinutesAgo.add(Calendar.MINUTE, -5);
        // For example, a mark 4 minutes old gives true and one 6 minutes old gives false.
        return lastActivityTime.after(roughlyFiveMinutesAgo.getTime());
    }

    public static synchronized boolean isXmdsAvailable() {
        return xmdsAvailable;
    }
    
    /**
     * Synchronized, as the readers are.
     */
    public static synchronized void setActive(boolean active) {
        if (active) {
            lastActivityTime = new Date();
        } else {
            lastActivityTime = null;
        }
    }

    //endregion

    @Override
    public final void attachBaseContext(Context base) {
        // Configuring crash reporting here, before onCreate, covers failures during application
        // startup.
        super.attachBaseContext(base);

        final CoreConfigurationBuilder acraConfig = new CoreConfigurationBuilder();

        // Build config class
        acraConfig.setBuildConfigClass(BuildConfig.class);

        // Report format
        StringFormat reportFormat = StringFormat.KEY_VALUE_LIST;
        // Reports are sent as a key-value list rather than another format.
        acraConfig.setReportFormat(reportFormat);

        ACRA.init(this, acraConfig.build(), true);
    }

    @Override
    public final void onCreate() {

        if (!ACRA.isACRASenderServiceProcess()) {

            // Plant the log tree
            LogTree logTree = new LogTree(getApplicationContext());
            Timber.plant(logTree);

            // Install the default event bus
            // The default bus can be set only once. A second run in the same process throws
            // instead of replacing it.
            try {
                EventBus.builder().installDefaultEventBus();
            } catch (EventBusException e) {
                // Installed by an earlier Application object of this process (as under tests):
                // that bus stays the default.
            }

            new ANRWatchDog()
                    .setANRListener(new AnrHandler())
                    .start();
        }

        super.onCreate();
    }

    // The time of the last message from the sync lead
    public static DateTime getSyncHeartBeat() {
        return getLastSyncMessage();
    }
}
