package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;

import b3.c_2;

import com.github.anrwatchdog.ANRWatchDog;

import app.layout.AnrHandler;

import e4.d_2;

import logging.LogTree;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.acra.data.StringFormat;
import org.joda.time.DateTime;

import u3.e_2;

/**
 * The main application class
 */
public class Xibo extends Application {

    public static DateTime cachedWeekStart;
    public static DateTime cachedWeekStartAlt;
    public static Date lastActivityTime;

    /**
     * Computed on first call and not recomputed here once set. Each caller gets its own DateTime
     * built from the cached one.
     */
    public static DateTime getCachedWeekStartAlt() {
        if (cachedWeekStartAlt == null) {
            DateTime now = new DateTime();
            cachedWeekStartAlt = now.minusMonths(1).withTimeAtStartOfDay();
        }

        return new DateTime(cachedWeekStartAlt);
    }

    public static DateTime getCachedWeekStart() {
        if (cachedWeekStart == null) {
            DateTime now = new DateTime();
            cachedWeekStart = now.minusMonths(1).withTimeAtStartOfDay();
        }

        return new DateTime(cachedWeekStart);
    }

    //region: Are we actively in use

    public static boolean enabled = true;

    public static long lastTimestamp = 0;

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

    public static synchronized boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Not synchronized, unlike the readers.
     */
    public static void setActive(boolean active) {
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

        final d_2 acraConfig = new d_2();

        // Report sender factory
        s3.a_2 senderFactoryProperty = acraConfig.p;
        e_2<Object>[] configKeys = d_2.D;
        e_2<Object> senderFactoryKey = configKeys[14];
        Object previousSenderFactory = senderFactoryProperty.a;
        senderFactoryProperty.a = a3.a_2.class;
        senderFactoryProperty.a(previousSenderFactory, a3.a_2.class, senderFactoryKey);

        // Report format
        StringFormat reportFormat = StringFormat.KEY_VALUE_LIST;
        s3.a_2 reportFormatProperty = acraConfig.z;
        e_2<Object> reportFormatKey = configKeys[24];
        Object previousReportFormat = reportFormatProperty.a;
        // Reports are sent as a key-value list rather than another format.
        reportFormatProperty.a = reportFormat;
        reportFormatProperty.a(previousReportFormat, reportFormat, reportFormatKey);

        a4.a_2.a(this, acraConfig.a(), true);
    }

    @Override
    public final void onCreate() {

        if (!a4.a_2.b()) {

            // Plant the log tree
            LogTree logTree = new LogTree(getApplicationContext());
            if (logTree == g5.e_2.c) {
                throw new IllegalArgumentException("Cannot plant Timber into itself.");
            }
            ArrayList trees = g5.e_2.a;
            // The list and the array built from it change under one lock, so they stay in step.
            synchronized (trees) {
                trees.add(logTree);
                g5.e_2.b = (g5.e_2.b_2[]) trees.toArray(new g5.e_2.b_2[trees.size()]);
            }

            // Install the default event bus
            b3.d_2 eventBusBuilder = new b3.d_2();
            // The default bus can be set only once. A second run in the same process throws
            // instead of replacing it.
            synchronized (c_2.class) {
                if (c_2.n != null) {
                    throw new b3.e_2("Default instance already exists. It may be only set once before it's used the first time to ensure consistent behavior.");
                }
                c_2.n = new c_2(eventBusBuilder);
            }

            new ANRWatchDog()
                    .setANRListener(new AnrHandler())
                    .start();
        }

        super.onCreate();
    }
}
