/*
 * Holds the shared list of storage choices and appends writable block-device mounts read from
 * /proc/mounts. SettingsFragment clears the list, adds internal and app-specific external
 * directories, then calls refreshStoragePoints under a lock on StorageUtils.class, so mounts land
 * after those. Each StorageOption pairs a free-space label with a path.
 */
package app.layout;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import app.settings.TaskDispatcher;
import app.settings.AppStatus;
import app.storage.StorageOption;

public final class StorageUtils {
    public static ArrayList<StorageOption> storagePoints = new ArrayList<>();

    /**
     * Appends and never removes; rejected points are only reported, and any exception, such as an
     * unreadable /proc/mounts, ends the scan with one report.
     */
    public static void refreshStoragePoints(Context context) {
        try (Scanner s = new Scanner(new File("/proc/mounts"))) {

            while (s.hasNext()) {
                String line = s.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    // The second whitespace field is the mount point: "/dev/block/vold/x
                    // /storage/sdcard1 vfat rw" gives "/storage/sdcard1".
                    String pointPath = line.split("\\s+")[1];
                    if (pointPath.contains("/mnt/secure")
                            || pointPath.contains("/mnt/asec")
                            || pointPath.contains("/mnt/obb")
                            || pointPath.contains("/dev/mapper")
                            || pointPath.contains("tmpfs")) {
                        continue;
                    }
                    File location = new File(pointPath);
                    // Checks run in order, exists, directory, writable; the first failure reports
                    // the point and drops it.
                    if (!location.exists()) {
                        TaskDispatcher.report(new LogWriter(
                                context,
                                2,
                                "XFA:StorageOptions",
                                "Removing point that doesn't exist: " + location.getAbsolutePath()
                        ), true);
                    } else if (!location.isDirectory()) {
                        TaskDispatcher.report(new LogWriter(
                                context,
                                2,
                                "XFA:StorageOptions",
                                "Removing point as it is not a directory: " + location.getAbsolutePath()
                        ), true);
                    } else if (!location.canWrite()) {
                        TaskDispatcher.report(new LogWriter(
                                context,
                                2,
                                "XFA:StorageOptions",
                                "Removing un-writable point: " + location.getAbsolutePath()
                        ), true);
                    } else {
                        StorageOption option = new StorageOption();
                        // Rounds free over total space to a percent: 8 GB free of 32 GB gives
                        // round(25.0) = 25, labelled "25% free."
                        String name = "External Storage "
                                + location.getAbsolutePath()
                                .replace("/Android/data/" + AppStatus.getPackageName(context) + "/files", "")
                                + ": " + Math.round(((double) location.getFreeSpace() / location.getTotalSpace()) * 100) + "% free.";
                        option.label = name;
                        // Stores the raw mount path rather than getAbsolutePath().
                        option.path = pointPath;

                        // Skip points already covered by a known location.
                        boolean isDup = false;
                        // Skipped when any listed path starts with this one: a listed
                        // "/storage/sdcard1/Android/data/pkg/files" hides "/storage/sdcard1";
                        // points added earlier in this scan count too.
                        for (StorageOption check : storagePoints) {
                            if (check.path.startsWith(option.path)) {
                                isDup = true;
                                break;
                            }
                        }
                        if (!isDup) {
                            storagePoints.add(option);
                        }
                    }
                }
            }
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(
                    context,
                    2,
                    "XFA:StorageOptions",
                    ErrorMessages.appendExceptionMessage(e, new StringBuilder("Unable to Get Mount file: "))
            ), true);
        }
    }
}
