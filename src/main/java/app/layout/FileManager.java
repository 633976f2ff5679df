package app.layout;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import logging.Blacklist;
import timber.log.Timber;
import app.errors.NotFoundException;
import app.zalsanex.XmdsClientFactory;
import app.settings.AppStatus;
import app.settings.CachedFile;
import app.settings.DeviceId;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import app.zalsanex.XmdsBase;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;


/**
 * A class to manage files stored in the app "private" directory
 */
@SuppressWarnings({"FieldCanBeLocal", "CallToPrintStackTrace", "ConstantConditions"})
public final class FileManager {
    // Filled on the first isDefaultFile call. These names are always stored in the internal files
    // directory, even when external storage is selected, and can be opened when external storage
    // is not writable.
    public final static ArrayList<String> defaultFiles = new ArrayList<>();
    public static FileManager instance;
    // Guards the downloads list and pendingCount; findWidget and setDownloads hold it while
    // reading or replacing them.
    public static final Object lock = new Object();
    public static ArrayList<CachedFile> downloads = new ArrayList<>();
    // Number of downloads whose upToDate is false, recomputed only by setDownloads.
    public static int pendingCount = 0;
    // File name to MD5 map, persisted as a serialized Hashtable in the private "FILEMANAGER" file.
    // A file with no entry, or an empty one, is never valid.
    public Hashtable<String, String> checksums = new Hashtable<>();
    public final Hashtable<Integer, Integer> layoutDurations = new Hashtable<>();
    public final Hashtable<String, Integer> chunkCounts = new Hashtable<>();
    public final Hashtable<String, Integer> cyclePositions = new Hashtable<>();
    public final Hashtable<String, Integer> cyclePlayCounts = new Hashtable<>();
    public final Hashtable<String, Integer> childIndexes = new Hashtable<>();
    public final Hashtable<String, Integer> attempts = new Hashtable<>();
    // Layout ids by the codes the required files give layouts, for actions that name a layout by code.
    public final Hashtable<String, Integer> layoutCodes = new Hashtable<>();

    /* Static Methods */

    /**
     * Returns a static instance to this Singleton
     * @param context - the context
     * @return - the FileManager instance
     */
    public static synchronized FileManager getInstance(Context context) {
        // The method is synchronized, so other getInstance callers wait until load has finished
        // before they get the instance.
        if (instance == null) {
            instance = new FileManager();
            instance.load(context);
        }
        return instance;
    }

    public static String storageName() {
        return AppSettings.externalStorage ? "External Storage" : "Internal Storage";
    }

    // Synchronized because the list is filled lazily on the first call.
    public static synchronized boolean isDefaultFile(String fileName) {
        if (defaultFiles.size() == 0) {
            defaultFiles.add("0.xlf");
            defaultFiles.add("logo.png");
            defaultFiles.add("splash.png");
            defaultFiles.add("rf.xml");
            defaultFiles.add("schedule.xml");
            defaultFiles.add("version.json");
        }

        return defaultFiles.contains(fileName);
    }

    /**
     * Can we write to the file system at all?
     * @return - true if yes
     */
    public static synchronized boolean isStorageWritable() {
        // Internal storage always counts as writable; only the external storage directory is
        // checked.
        return !AppSettings.externalStorage || new File(AppSettings.storageDirectory).canWrite();
    }

    public static String storageRoot(Context context) {
        return AppSettings.externalStorage
            ? AppSettings.storageDirectory
            : context.getFilesDir().getPath();
    }

    public static File fileFor(Context context, String name) {
        // Default files stay under the internal files directory so they are reachable whatever the
        // storage setting is.
        if (AppSettings.externalStorage && !isDefaultFile(name))
            return new File(AppSettings.storageDirectory, name);
        else
            return new File(context.getFilesDir().getPath() + File.separator + name);
    }

    /**
     * Find the widget download with the given id
     * @param id - the widget id
     * @return - the matching download
     * @throws NotFoundException - if no widget download matches
     */
    public static CachedFile findWidget(int id) throws NotFoundException {
        synchronized (lock) {
            // Returns the first widget with a matching id. Non-widget downloads with the same id
            // are skipped.
            for (CachedFile download : downloads) {
                if (download.isWidget() && download.widgetId == id)
                    return download;
            }
            throw new NotFoundException();
        }
    }

    /**
     * Send the CMS a full report of the files we have in our cache
     * @param context - the context
     */
    static public void reportInventory(Context context) {
        try {
            XmdsBase xmds = XmdsClientFactory.create(context);

            // Only XMDS version 3 takes the client details as attributes
            boolean bodyHeaders = (xmds.getXmdsVersion() == 3);

            // Report the files we have (complete or not complete)
            StringBuilder report = (!bodyHeaders)
                ? new StringBuilder("<files>")
                : new StringBuilder("<files clientType=\"android\" clientVersion=\"" + AppStatus.getVersionName(context) + "\" clientCode=\"" + AppStatus.getVersionCode(context) + "\" macAddress=\"" + DeviceId.getMacAddress(context) + "\">");

            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            for (CachedFile download : downloads) {
                // Widgets are not part of the inventory report.
                if (download.isWidget())
                    continue;

                // Formatted as yyyy-MM-dd HH:mm:ss in the default time zone.
                DateTime lastChecked = new DateTime(download.startTime);
                String checkedString = lastChecked.toString(formatter);

                report.append("<file type=\"").append(download.type).append("\" id=\"").append(download.objectId).append("\" complete=\"").append((download.upToDate) ? "1" : "0").append("\" lastChecked=\"").append(checkedString);

                // For dependency entries the fileType field is sent as the fileType attribute.
                if (download.type.equalsIgnoreCase("dependency"))
                    report.append("\" fileType=\"").append(download.fileType);
                
                report.append("\" />");
            }

            report.append("</files>");

            xmds.reportMediaInventory(report.toString());
        }
        catch (Exception e) {
            // Failures are reported and swallowed; the caller is never told.
            TaskDispatcher.report(new LogWriter(context, "XFA:FileManager", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Unable to report media inventory: "))), true);
        }
    }

    /**
     * Download the file list
     * @param context - the context
     */
    static public void downloadFileList(Context context) {
        FileManager fileManager = FileManager.getInstance(context);
        String filename = null;
        String url = null;

        try {
            File file = fileFor(context, url);

            OkHttpClient client = AppStatus.newHttpClientBuilder()
                .retryOnConnectionFailure(true)
                .build();

            BufferedSink sink = Okio.buffer(Okio.sink(file));
            Request request = new Request.Builder().url(url).header("Connection", "close").build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                sink.writeAll(response.body().source());
                sink.close();
                response.body().close();
            }

            // MD5 the downloaded file and store that as the checksum
            fileManager.putChecksum(filename, CachedFile.md5Of(file));
        } catch (Exception e) {
            // Any failure adds a blacklist record and drops the checksum entry, so the file cannot
            // pass isFileValid.
            Blacklist.add(null, 4404, 300, "Exception: " + e.getMessage());
            fileManager.removeEntry(filename);
        }
    }

    /**
     * Write the remote resource to disk
     * @param context - the context
     * @param download - the details about the file
     */
    static public void saveRemoteResource(Context context, CachedFile download) {
        // Get/Put the checksum into the manager
        FileManager manager = FileManager.getInstance(context);

        // Declared outside the try so the finally block below can close the body.
        Response httpResponse = null;
        try {
            // Get a file handle inside our application directory
            File file = fileFor(context, download.fileName);

            OkHttpClient client = AppStatus.newHttpClientBuilder()
                .retryOnConnectionFailure(true)
                .build();

            Request request;
            BufferedSink sink;
            // With no cached bytes the file is truncated and fetched whole. Otherwise the request
            // asks only for the remainder and appends it. For example, cachedSize 1000 sends
            // "Range: bytes=1000-". Identity encoding keeps the byte offsets in line with the
            // bytes already on disk.
            if (download.cachedSize <= 0) {
                sink = Okio.buffer(Okio.sink(file));
                request = new Request.Builder()
                        .url(download.url)
                        .header("Connection", "close")
                        .build();
            } else {
                sink = Okio.buffer(Okio.appendingSink(file));
                request = new Request.Builder().url(download.url).header("Range", "bytes=" + download.cachedSize + "-").header("Accept-Encoding", "identity").header("Connection", "close").build();
            }

            // Make the request
            try {
                httpResponse = client.newCall(request).execute();
            } catch (IOException io) {
                // Log this to the File logger
                TaskDispatcher.report(new LogWriter(context, 2, "FileManager - Save Remote Resource", "IOException downloading file, trace is: " + Log.getStackTraceString(io)), true);
                // Wrapped so the outer catch handles it like every other failure: the entry is
                // dropped and the error is reported.
                throw new Exception("IOException, Cannot get response. " + io.getMessage());
            } catch (IllegalStateException e) {
                throw new Exception("IllegalStateException, Cannot get response. " + e.getMessage());
            }

            // Check the response, then write the body to disk
            try {
                // A server that ignores Range answers 200 with the full body, and appending that
                // would duplicate the leading bytes. The partial file is deleted instead and the
                // download fails.
                if (download.cachedSize > 0 && httpResponse.code() != 206) {
                    boolean del = file.delete();
                    throw new Exception("CMS Web Server does not support resuming partial downloads. Requested: " + download.cachedSize + ". Deleted = " + del);
                }

                // Any non-2xx code fails the download before anything is written.
                if (!httpResponse.isSuccessful())
                    throw new Exception("File not found. " + httpResponse.code());

                sink.writeAll(httpResponse.body().source());
                sink.close();
                httpResponse.body().close();
            } catch (IOException e) {
                // Log this to the File logger
                TaskDispatcher.report(new LogWriter(context,
                        2,
                        "FileManager - Save Remote Resource",
                        "IOException for [" + download.fileName + "] trace: " + Log.getStackTraceString(e)), true);

                throw new Exception("IO Exception copying byte stream. Response size = " +
                        ((httpResponse != null && httpResponse.body() != null) ? httpResponse.body().contentLength() : "empty") + ". E = " +
                        e.getMessage());
            } finally {
                // Closes the body on every path, including the failure paths above.
                if (httpResponse != null && httpResponse.body() != null) {
                    httpResponse.body().close();
                }
            }

            download.downloading = false;

            // MD5 the downloaded file and store that as the checksum
            String md5 = CachedFile.md5Of(file);
            // The hex case may differ between the two values, so the compare ignores case. On a
            // mismatch the file stays on disk, but without a checksum entry isFileValid rejects
            // it.
            if (!md5.equalsIgnoreCase(download.expectedHash)) {
                manager.removeEntry(download.fileName);
                download.upToDate = false;
                throw new Exception("MD5 error for downloaded file" + ((download.cachedSize > 0) ? " during range request" : "") + ": " + download.fileName + ". [Calculated: " + md5 + "] [Xmds: " + download.expectedHash + "]");
            }

            // upToDate true marks success; setDownloads counts only entries where it is false
            // as pending.
            download.upToDate = true;
            manager.putChecksum(download.fileName, md5);
            // Persisted right away so the new checksum survives a restart.
            manager.save(context);

        } catch (Exception e) {
            // Any failure drops the in-memory checksum so the file is not treated as valid.
            manager.removeEntry(download.fileName);
            TaskDispatcher.report(new LogWriter(context,
                    2,
                    "FileManager - Save Remote Resource",
                    "[" + download.fileName + "] Unable to download: " + e.getMessage()), true);
        }
    }

    // Keeps the passed list itself, not a copy. For example, 5 downloads with 2 already
    // upToDate give a pendingCount of 3.
    static public void setDownloads(ArrayList<CachedFile> downloads) {
        synchronized (lock) {
            FileManager.downloads = downloads;
            FileManager.pendingCount = 0;
            for (CachedFile download : downloads) {
                if (!download.upToDate)
                    FileManager.pendingCount++;
            }
        }
    }

    static public void unzip(File zip, File folder) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] buffer = new byte[8192];
            int size;
            ZipEntry ze;
            // Canonical form resolves ".." and symlinks, so it can be compared with each entry's
            // canonical path.
            String target = folder.getCanonicalPath();

            while ((ze = zin.getNextEntry()) != null) {
                File path = new File(folder, ze.getName());

                // Refuse entries that would be written outside of the target folder
                String canonical = path.getCanonicalPath();
                // The separator suffix stops a sibling folder from passing. With target
                // "/data/pkg", "/data/pkg2/a" is rejected.
                if (!canonical.equals(target) && !canonical.startsWith(target + File.separator))
                    throw new IOException("Zip entry outside of target folder: " + ze.getName());

                // File entries need their parent folder; directory entries create themselves.
                File dir = ze.isDirectory() ? path : path.getParentFile();

                if ((dir.isDirectory() || dir.mkdirs())) {
                    if (ze.isDirectory())
                        continue;

                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        // zin.read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((size = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, size);
                        }
                    } finally {
                        out.close();
                    }
                } else {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Open a file represented by the passed-in name
     * @param context - Application context
     * @param name - the filename
     * @return - a stream representing the file
     * @throws FileNotFoundException - if the file wasn't found
     */
    static public FileInputStream openFile(Context context, String name) throws FileNotFoundException {
        // When external storage is not writable, only default files, which live internally, can be
        // opened.
        if (isStorageWritable() || isDefaultFile(name)) {
            File file = fileFor(context, name);
            return new FileInputStream(file);
        } else {
            // Log this to the File logger
            TaskDispatcher.report(new LogWriter(context.getApplicationContext(),
                                                "XFA:FileManager",
                                                "External Storage not present"), true);

            throw new FileNotFoundException("External Storage not present");
        }
    }

    /**
     * Recursively delete a file or folder
     * @param f the folder/file to delete
     * @throws IOException if there is a problem deleting the target
     */
    public static void deleteRecursive(File f) throws IOException {
        if (f.isDirectory()) {
            // Children go first because a folder must be empty before delete succeeds. The first
            // failure throws and leaves the rest in place.
            for (File child : f.listFiles()) {
                deleteRecursive(child);
            }
        }
        if (!f.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + f);
        }
    }

    /**
     * Tidy the library of unused files
     * @param context - the context
     * @param validFiles - names of the files to keep
     * @param purgeList - names of the files to remove
     * @param force - remove unused files regardless of their age or the free space
     */
    public static void tidyLibrary(Context context, ArrayList<String> validFiles, ArrayList<String> purgeList, boolean force) {
        // Get the FileManager instance
        FileManager fileManager = FileManager.getInstance(context);

        // Stop immediately if we cannot write to the SD Card
        if (!isStorageWritable())
            return;

        // Add the key/valued files for resource and schedule
        validFiles.add("XIBO");
        // Appended to the caller's list, so the caller sees these names afterwards. The checksum
        // store file and the bundled files are kept from deletion.
        validFiles.add("FILEMANAGER");
        validFiles.add("schedule.xml");
        validFiles.add("rf.xml");
        validFiles.add("0.xlf");
        validFiles.add("logo.png");
        validFiles.add("splash.png");

        validFiles.add("legacy_jquery-cycle.min.js");
        validFiles.add("legacy_jquery.fittext.js");
        validFiles.add("legacy_jquery.marquee.js");
        validFiles.add("legacy_jquery.min.js");
        validFiles.add("legacy_xibo-text-render.js");

        // Add the splashscreen replacement
        if (!AppSettings.splashScreenReplacement.isEmpty())
            validFiles.add(AppSettings.splashScreenReplacement);

        // Get a full report on the device and determine if we have enough space or not.
        DeviceReport report = DeviceReport.getFullReport(context);

        File folder;
        if (AppSettings.externalStorage) {
            folder = new File(AppSettings.storageDirectory);
        } else {
            folder = context.getFilesDir();
        }

        // Delete the files which are flagged for removal or are not in use
        for (File file : folder.listFiles()) {
            // Names in purgeList are always deleted, even when they also appear in validFiles.
            boolean isPurged = purgeList.contains(file.getName());
            if (!isPurged && validFiles.contains(file.getName()))
                continue;

            // 604800000 ms is 7 days, measured from the last modification time.
            boolean expired = file.lastModified() + 604800000 < System.currentTimeMillis();
            boolean lowSpace = report.freeSpacePercent <= 10;
            // A file not in validFiles is deleted only when force is set, it is older than
            // 7 days, or free space is at or below 10%.
            if (!force && !isPurged && !expired && !lowSpace)
                continue;

            // The delete result is ignored; the checksum entry is dropped either way, and the
            // store is not saved here.
            file.delete();
            fileManager.removeEntry(file.getName());

            // Packaged HTML files also have an extracted folder to remove
            if (file.getName().endsWith(".htz")) {
                File packageFolder = new File(file.getParent() + File.separator + "package_" + file.getName().replace(".htz", ""));
                if (packageFolder.exists() && packageFolder.isDirectory()) {
                    try {
                        deleteRecursive(packageFolder);
                    } catch (IOException e) {
                        Timber.tag("XFA:FileManager").e("libraryTidy: Unable to delete packaged html folder %s, e: %s", file.getName(), e.getMessage());
                    }
                }
            }
        }
    }

    /* Methods */

    public final void setChildIndex(int childIndex, String groupKey) {
        // Replace a child index for a given groupKey
        if (childIndexes.containsKey(groupKey))
            childIndexes.remove(groupKey);

        // Registering a child index also resets its attempt count to 1.
        childIndexes.put(groupKey, childIndex);

        // Adjust the attempts for this groupKey to 1
        if (attempts.containsKey(groupKey))
            attempts.remove(groupKey);

        attempts.put(groupKey, 1);
    }

    public final void load(Context context) {
        // Read the checksums from the checksum file, and then validate their existence on disk
        try {
            // The store lives in app-private internal storage whatever the storage setting is. Any
            // read or cast failure, including a missing file, leaves an empty map.
            FileInputStream fis = context.openFileInput("FILEMANAGER");
            ObjectInputStream is = new ObjectInputStream(fis);
            checksums = (Hashtable<String, String>) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            checksums.clear();
        }

        // Stop immediately if we cannot write to the SD Card
        if (!isStorageWritable())
            return;

        // Validate the files
        int size = checksums.size();
        // Keys are copied because isFileValid can remove entries, and removing from a Hashtable
        // while iterating its key set would fail.
        ArrayList<String> keys = new ArrayList<>(checksums.keySet());
        for (String key : keys) {
            isFileValid(context, key);
        }
        // Free up memory
        keys.clear();

        // The store is rewritten only when validation dropped entries.
        if (size != checksums.size())
            save(context);
    }

    // Writes the whole map. IO errors are ignored, so the stored copy can lag behind memory.
    public final void save(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("FILEMANAGER", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(checksums);
            os.flush();
            os.close();
            fos.close();
        } catch (IOException ignored) { }
    }

    public final void incrementAttempts(String groupKey) {
        int value = 0;

        // A groupKey with no count starts from 0, so its first call stores 1.
        if (attempts.containsKey(groupKey)) {
            value = attempts.get(groupKey);
            attempts.remove(groupKey);
        }

        value++;

        attempts.put(groupKey, value);
    }

    public final void copyAsset(Context player, String file) {
        try {
            AssetManager assets = player.getAssets();
            // Copies a bundled asset into the internal files directory under the same name and
            // records its MD5. Any failure drops the entry.
            File outFile = player.getFileStreamPath(file);
            InputStream in = assets.open(file);
            OutputStream out = com.google.common.io.Files.asByteSink(outFile).openStream();
            ByteStreams.copy(in, out);
            in.close();
            out.close();

            this.putChecksum(file, CachedFile.md5Of(outFile));
        } catch (Exception e) {
            this.removeEntry(file);
        }
    }

    // A file is valid only if storage is usable (or it is a default file), it is not blacklisted,
    // it has a non-empty checksum, and it exists. The checksum is not compared with the content. A
    // missing file also loses its entry.
    public final synchronized boolean isFileValid(Context context, String file) {
        // Stop immediately if we cannot write to the SD Card
        if (!isStorageWritable() && !isDefaultFile(file))
            return false;

        if (Blacklist.isBlacklisted(file))
            return false;

        String checksum = checksums.get(file);

        if (checksum == null)
            checksum = "";

        if (checksum.equals(""))
            return false;

        File tmp = fileFor(context, file);
        if (!tmp.exists()) {
            removeEntry(file);
            return false;
        } else {
            return true;
        }
    }

    public final void putChecksum(String file, String checksum) {
        checksums.put(file, checksum);
    }

    public final void removeEntry(String file) {
        checksums.remove(file);
    }

    public final boolean exists(Context context, String file) {
        return isFileValid(context, file);
    }

    public static CachedFile findDownload(int id) throws NotFoundException {
        return findWidget(id);
    }
}
