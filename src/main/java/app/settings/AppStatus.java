package app.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.common.base.Strings;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;

import app.errors.NetworkException;

/**
 * The app's runtime state and the helpers around it. The CMS status fields are written by the
 * XMDS cycle (RegisterTask, XmdsService) and read by the wizards and the info screen; callers
 * that need a consistent view lock AppStatus.class.
 *
 * The licence state lives in the preferences file "LICENCE", apart from the settings, which the
 * CMS may overwrite: whether the display holds a licence, its type ("trial" for a trial), when the
 * trial ends, the lease the licence server granted, the licence status it sent, and the dates of
 * the last check and of the licence.
 */
public final class AppStatus {
    public static boolean isTelevision;

    // Registration with the CMS: its result and status text (RegisterTask).
    public static boolean registered;
    public static String registerStatus = "";
    // Why the XMDS cycle could not reach the CMS.
    public static String cmsStatus = "";
    // When the XMDS cycle last reached the CMS.
    public static LocalDateTime lastCheck;

    // The schedule and required files hashes the CMS sent, and those of the files held.
    public static String lastScheduleHash;
    public static String scheduleHash;
    public static String lastRequiredFilesHash;
    public static String requiredFilesHash;
    public static String scheduleStatus = "";
    public static String requiredFilesStatus = "";

    public static String currentLayoutId = "";
    // The push channel's public key sent when registering.
    public static String publicKey;

    // XMDS calls that failed in a row; any call that goes through resets it.
    public static int failureCount;

    public static final OkHttpClient httpClient = new OkHttpClient();

    // The licence as last read or stored.
    public static String licenceType = "";
    // Whether the licence service has checked the licence since the app started.
    public static Boolean licenceChecked = Boolean.FALSE;

    private static int xmdsVersion;

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** A builder that shares the app's HTTP client's connection pool and dispatcher. */
    public static OkHttpClient.Builder newHttpClientBuilder() {
        return httpClient.newBuilder();
    }

    /** Counts a failed XMDS connection and drops the pooled connections, so the next call starts afresh. */
    public static void resetSession() {
        failureCount++;
        httpClient.connectionPool().evictAll();
    }

    public static void setXmdsVersion(Context context, int version) {
        xmdsVersion = version;
        context.getSharedPreferences("XMDS", Context.MODE_PRIVATE).edit().putInt("version", version).apply();
    }

    /** The protocol version the CMS last reported (3 until one did), read again from the preferences when reload is set. */
    public static int getVersion(Context context, boolean reload) {
        if (reload || xmdsVersion == 0) {
            xmdsVersion = context.getSharedPreferences("XMDS", Context.MODE_PRIVATE).getInt("version", 3);
        }
        return xmdsVersion;
    }

    /** Sets the device clock to the time given as text in that format (needs the permission to set the time). */
    public static void setSystemClock(Context context, String time, DateTimeFormatter format) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setTime(format.parseDateTime(time).getMillis());
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return new PackageInfo();
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        return Strings.nullToEmpty(packageInfo(context).versionName);
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static Date getInstallDate(Context context) {
        return new Date(packageInfo(context).firstInstallTime);
    }

    /** When the app's code was built: the time of classes.dex in the APK (its install time if that cannot be read). */
    public static long getBuildTime(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry dex = apk.getEntry("classes.dex");
            if (dex != null) {
                return dex.getTime();
            }
        } catch (IOException ignored) {
            // Fall back to the install time
        }
        return packageInfo(context).lastUpdateTime;
    }

    /**
     * The name the display registers under: the one set, else the device model with its hardware
     * address, which needs a network interface.
     */
    public static String getDisplayName(Context context) throws NetworkException {
        if (!Strings.isNullOrEmpty(AppSettings.displayName)) {
            return AppSettings.displayName;
        }
        String mac = DeviceId.getMacAddress(context);
        if (mac.isEmpty()) {
            throw new NetworkException("No network interface to name the display by");
        }
        return Build.MODEL + " " + mac;
    }

    /** Philips professional displays take updates and screenshots through their own intents. */
    public static boolean isPhilipsDevice() {
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("philips");
    }

    /** Whether the device has a video input of its maker's own (the Philips displays). */
    public static boolean isVideoInSupported() {
        return isPhilipsDevice();
    }

    private static SharedPreferences licence(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LICENCE", 0);
        licenceType = prefs.getString("licenceType", "");
        return prefs;
    }

    /** Whether the display holds a licence, a trial included. */
    public static Boolean isLicensed(Context context) {
        return licence(context).getBoolean("hasLicence", false);
    }

    /** Stores whether the display holds a licence; checked records a check that gave this result. */
    public static void storeLicence(Context context, boolean hasLicence, boolean checked) {
        SharedPreferences.Editor editor = licence(context).edit().putBoolean("hasLicence", hasLicence);
        if (checked) {
            long now = System.currentTimeMillis();
            editor.putLong("lastLicenceCheck", now);
            if (hasLicence) {
                editor.putLong("licenceDate", now);
            }
        }
        editor.apply();
    }

    /** Stores the terms of the licence server's answer: type, days of trial and of lease left, and status. */
    static void storeLicenceTerms(Context context, String type, int trialDays, int leaseDays, int status) {
        long now = System.currentTimeMillis();
        licence(context).edit()
                .putString("licenceType", type)
                .putLong("trialEnd", now + trialDays * DAY)
                .putLong("leaseEnd", now + leaseDays * DAY)
                .putInt("licenceStatus", status)
                .apply();
        licenceType = type;
    }

    /** Whole days of trial left, rounded up; 0 once the trial is over or when there is none. */
    public static int getTrialDaysRemaining(Context context) {
        long left = licence(context).getLong("trialEnd", 0) - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    /**
     * The licence status the licence server sent: 1 asks for hourly checks, 3 says not to ask
     * again, so the display plays only the splash screen with the licence notice.
     */
    public static int getLicenceStatus(Context context) {
        return licence(context).getInt("licenceStatus", 0);
    }

    /** Whether the lease the licence server granted has run out (or none was granted). */
    public static boolean isOutsideLeaseWindow(Context context) {
        return System.currentTimeMillis() >= licence(context).getLong("leaseEnd", 0);
    }

    /** When the licence was last confirmed by a check. */
    public static Date getLicenceDate(Context context) {
        return new Date(licence(context).getLong("licenceDate", 0));
    }

    public static Date getLastLicenceCheck(Context context) {
        return new Date(licence(context).getLong("lastLicenceCheck", 0));
    }
}
