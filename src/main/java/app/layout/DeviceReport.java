/*
 * Collects a snapshot of process heap, system available memory, storage space, device identifier,
 * LAN IPv4 address and app identity into a DeviceReport, and writes part of it to JSON.
 * getFullReport fills a new instance in one pass and returns a blank report when anything
 * unexpected fails. toJson later reads that instance together with the static screen size and
 * LocationTracker's last fix.
 */
package app.layout;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

import app.apk.LogWriter;
import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;

public final class DeviceReport {

    /**
     * Screen size fields are static, shared by every report and not set in this class; toJson
     * reads them as they stand.
     */
    public static int screenWidth;
    public double freeSpacePercent;
    public String lanIpAddress;
    public String deviceName;
    /**
     * Memory values are whole megabytes (bytes divided by 1048576, truncated); the space values
     * below are raw bytes.
     */
    public long totalMemory;
    public long maxMemory;
    public long availMemoryCopy;
    public long availMemory;
    public long availableSpace;
    public long totalSpace;
    public String packageName;
    public String applicationName;
    public static int screenHeight;

    /**
     * Zeroes the numbers and leaves the string fields null, which is the shape a failed
     * getFullReport returns.
     */
    public DeviceReport() {
        maxMemory = 0;
        totalMemory = 0;
        availMemory = 0;
        availMemoryCopy = 0;
        availableSpace = 0;
        totalSpace = 0;
        freeSpacePercent = 0;
    }

    public static DeviceReport getFullReport(Context context) {
        try {
            DeviceReport report = new DeviceReport();

            Runtime runtime = Runtime.getRuntime();
            // Runtime figures describe this process's heap: maxMemory is its ceiling, totalMemory
            // what is currently reserved.
            report.maxMemory = runtime.maxMemory() / 1048576L;
            report.totalMemory = runtime.totalMemory() / 1048576L;

            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(mem);
            report.availMemory = mem.availMem / 1048576L;
            report.availMemoryCopy = report.availMemory;

            ArrayList<String> defaultFiles = FileManager.defaultFiles;
            // Space is measured on the configured storage directory when external storage is on,
            // otherwise on the app's private files directory.
            String cachePath = AppSettings.externalStorage
                    ? AppSettings.storageDirectory : context.getFilesDir().getPath();

            StatFs fsAvailable = new StatFs(cachePath);
            report.availableSpace = fsAvailable.getAvailableBytes();

            cachePath = AppSettings.externalStorage
                    ? AppSettings.storageDirectory : context.getFilesDir().getPath();

            StatFs fsTotal = new StatFs(cachePath);
            report.totalSpace = fsTotal.getTotalBytes();

            // Rounded to a whole percent: 30 GB free of 120 GB gives 25.0.
            report.freeSpacePercent =
                    Math.round(((double) report.availableSpace / (double) report.totalSpace) * 100);

            String deviceName = "";

            // Only a SecurityException from reading the identifier is swallowed, leaving
            // deviceName empty; any other failure reaches the outer catch and the whole report is
            // replaced.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceName = tm.getImei();
                } else {
                    deviceName = tm.getDeviceId();
                }
            } catch (SecurityException e) {
                // ignore
            }

            report.deviceName = deviceName;
            report.lanIpAddress = getLanIpAddress();
            report.packageName = AppStatus.getPackageName(context);
            report.applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            return report;

        } catch (Exception e) {
            // The failure is reported through TaskDispatcher and a zeroed report is returned
            // instead of the partly filled one.
            TaskDispatcher.report(new LogWriter(context, 1, "Memory Report - getFullReport",
                    e.getMessage()), true);

            return new DeviceReport();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address found, scanning interfaces and their addresses
     * in enumeration order, or an empty string when none exists or the scan throws.
     */
    public static String getLanIpAddress() {
        try {
            Iterator<NetworkInterface> iterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (iterator.hasNext()) {
                NetworkInterface networkInterface = iterator.next();
                for (InetAddress inetaddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetaddress.isLoopbackAddress() && (inetaddress instanceof Inet4Address))
                        return inetaddress.getHostAddress();
                }
            }

        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Memory figures and freeSpacePercent are not written; latitude and longitude appear only once
     * LocationTracker reports an update.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("availableSpace", availableSpace);
            json.put("totalSpace", totalSpace);
            json.put("packageName", packageName);
            json.put("applicationName", applicationName);
            json.put("deviceName", deviceName);
            json.put("width", screenWidth);
            json.put("height", screenHeight);
            json.put("lanIpAddress", lanIpAddress);

            if (LocationTracker.locationUpdated) {
                json.put("latitude", LocationTracker.lastLocation.getLatitude());
                json.put("longitude", LocationTracker.lastLocation.getLongitude());
            }
        } catch (Throwable e) {
            // JSONObject.put declares the checked JSONException, which is rethrown unchanged
            // rather than wrapped.
            throw sneakyThrow(e);
        }
        return json;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
