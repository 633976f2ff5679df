/*
 * Describes one file in the player's local cache and decides whether it must be downloaded again.
 * Callers fill the public fields and then call resolveStatus. It builds the cache file name from
 * type, finds the file through FileManager, and sets upToDate and cachedSize. Resource and widget
 * files are judged by their modification time; other known types are judged by comparing
 * expectedHash with FileManager's stored checksums. isCacheValid repeats the age check on its own,
 * and crc32Of and md5Of are hashing helpers that return an empty string on failure.
 */
package app.settings;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.util.Date;
import java.util.zip.CRC32;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import app.layout.FileManager;

public final class CachedFile {
    public String expectedHash;
    public String fileType;
    public String objectId;
    public String fileName;
    public long fileSize;
    public Boolean downloading = false;
    public Boolean upToDate = false;
    public long cachedSize = 0;
    /**
     * Defaults to 1024000 bytes; resolveStatus replaces it with fileSize for layouts, so a layout
     * is taken as a single chunk.
     */
    public long chunkLimit = 1024000L;
    public String type;
    public String regionId;
    public int layoutId;
    public String mediaId;
    public int widgetId;
    public String url;
    public int updatedSeconds;
    public int maxAgeMinutes;
    public Boolean rawName = false;
    public Date startTime;
    public final Context context;

    public CachedFile(Context context) {
        this.context = context;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns CRC32's unsigned value
     * (0 to 4294967295) as a decimal string; any exception, such as a null input, gives an empty
     * string.
     */
    public static String crc32Of(String input) {
        try {
            CRC32 crc = new CRC32();
            crc.update(input.getBytes());
            return crc.getValue() + "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Streams the file through Guava's MD5 and returns lowercase hex; a missing or unreadable file
     * gives an empty string instead of an exception.
     */
    public static String md5Of(File file) {
        try {
            return Files.asByteSource(file).hash(Hashing.md5()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * type must be set before this is called, since a null type throws here.
     */
    public final boolean isWidget() {
        return type.equalsIgnoreCase("widget");
    }

    /**
     * With maxAgeMinutes 30, a file last modified 10 minutes ago is valid and one modified 45
     * minutes ago is not; a missing file is never valid.
     */
    public final boolean isCacheValid() {
        File file = FileManager.fileFor(context, this.fileName);

        if (file.exists()) {
            DateTime lastUpgrade = new LocalDateTime().minusMinutes(this.maxAgeMinutes).toDateTime();

            // Valid when modified after the age limit
            return file.lastModified() > lastUpgrade.getMillis();
        } else {
            // No file in the cache
            return false;
        }
    }

    /**
     * Call once per object: for a layout without rawName each call appends ".xlf" again, and a
     * null type makes the switch throw.
     */
    public final void resolveStatus() {
        // Kept as the reference point for the partial-download age check further down.
        startTime = new Date();

        // What kind of file is this?
        switch (type) {
            case "layout":
                if (!rawName)
                    fileName += ".xlf";

                this.chunkLimit = this.fileSize;
                break;

            case "media":
                // Nothing to do, fileName is already set
                break;

            case "widget":
                // Widgets ignore any incoming fileName and are always cached under the widget id.
                fileName = widgetId + ".json";
                break;

            case "resource":
                // For example layoutId 5, regionId "r1" and mediaId "m2" give "5_r1_m2.html".
                this.fileName = layoutId + "_" + this.regionId + "_" + this.mediaId + ".html";

                // Use a fixed size for resources
                this.fileSize = 1000;
                break;

            case "dependency":
                // Nothing to do
                break;

            // Unknown types are reported as up to date and return before any file lookup, so they
            // are never fetched.
            default:
                // Unhandled type
                upToDate = true;
                return;
        }

        // Does this file exist?
        File file = FileManager.fileFor(this.context, this.fileName);

        // Resources are fresh when modified after updatedSeconds, taken as epoch seconds and
        // multiplied by 1000L in long arithmetic so large values cannot overflow an int; widgets
        // use the same maxAgeMinutes window as isCacheValid.
        if (file.exists()) {
            // Special case with resource
            if (this.type.equals("resource")) {
                // Check last modified date vs max age
                if (file.lastModified() > updatedSeconds * 1000L) {
                    this.upToDate = true;
                } else {
                    this.cachedSize = 0;
                    this.upToDate = false;
                }
            } else if (this.type.equalsIgnoreCase("widget")) {
                // Check the widget age
                DateTime lastUpdate = new LocalDateTime().minusMinutes(maxAgeMinutes).toDateTime();

                if (file.lastModified() > lastUpdate.getMillis()) {
                    this.upToDate = true;
                } else {
                    this.cachedSize = 0;
                    this.upToDate = false;
                }
            } else {
                // Compare with the stored hash.
                FileManager fileManager = FileManager.getInstance(this.context);
                String storedHash = fileManager.checksums.get(this.fileName);

                // expectedHash must be non-null; a checksum missing from FileManager is compared
                // as an empty string.
                if (!this.expectedHash.equalsIgnoreCase(storedHash == null ? "" : storedHash)) {
                    // Drop the stale checksum
                    fileManager.removeEntry(this.fileName);

                    // Keep a recent partial download of media or dependencies
                    if ((file.length() < this.fileSize)
                            && (file.lastModified() > startTime.getTime() - 8640000L)
                            && (this.type.equals("media") || this.type.equalsIgnoreCase("dependency")))
                    {
                        // Keep and resume
                        this.cachedSize = file.length();
                    } else {
                        // No point in keeping it. Remove it.
                        file.delete();
                        this.cachedSize = 0;
                    }

                    // Either way the file must be fetched, and cachedSize tells the download where
                    // to resume. Only media or dependency files shorter than fileSize and modified
                    // less than 8,640,000 ms (144 minutes) before startTime keep their length: 400
                    // of 1000 bytes gives cachedSize 400, while anything else is deleted and
                    // restarts from 0.
                    this.upToDate = false;
                } else {
                    // Stored hash matches
                    this.upToDate = true;
                }
            }
        } else {
            // No file cached
            this.cachedSize = 0;
            // A missing file always needs a full download from offset 0.
            this.upToDate = false;
        }
    }
}
