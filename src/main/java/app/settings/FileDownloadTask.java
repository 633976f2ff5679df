package app.settings;

import android.content.Context;

import app.schedule.LayoutModifiedEvent;
import app.schedule.UpdateScheduleEvent;

import app.apk.LogWriter;

import app.layout.FileManager;

import app.zalsanex.XmdsBase;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

import app.zalsanex.XmdsClientFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.ksoap2.SoapFault;

public final class FileDownloadTask implements Runnable
{
    public TaskDispatcher downloadLock;
    public final Context appContext;
    public CachedFile request;

    /**
     * Build a download task from a cached file that has its flags set for downloading.
     * @param ctx
     * @param request
     */
    public FileDownloadTask(Context ctx, CachedFile request) {
        this.appContext = ctx;
        this.request = request;
    }

    /**
     * Download the chunk of file we have set in the CachedFile request
     */
    public final void fetchChunk() throws Exception {
        XmdsBase xmdsCall = XmdsClientFactory.create(appContext);

        byte[] fileData;

        if (request.type.equalsIgnoreCase("dependency"))
        {
            fileData = xmdsCall.getFileChunk(request.fileType, request.objectId, request.cachedSize,
                    request.chunkLimit);
        }
        else
        {
            String fileName = "";

            // Version 3 requests by file name; other versions use the name field.
            if (xmdsCall.getXmdsVersion() == 3)
                fileName = request.fileName;
            else
                fileName = request.objectId + "";

            fileData = xmdsCall.getFile(fileName, request.type, request.cachedSize,
                        request.chunkLimit);
        }

        // An empty chunk throws, so the loop stops instead of advancing the offset past bytes that
        // were never written.
        if (fileData.length == 0)
            throw new Exception("Empty response from web service");

        final File outFile = FileManager.fileFor(appContext, request.fileName);

        // Opened in append mode, so the file on disk must already hold exactly cachedSize bytes
        // for each chunk to land at its offset.
        final FileOutputStream outputStream = new FileOutputStream(outFile, true);
        try {
            outputStream.write(fileData);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Move the offset along
     * The end of the file is detected when the downloaded size reaches the file size
     */
    public final void advanceOffset()
    {
        if (request.type.equals("layout"))
        {
            // Layouts are fetched in a single call, so one chunk ends the loop.
            request.upToDate = true;
        }
        else
        {
            // For a 2500-byte file with 1000-byte chunks, cachedSize goes 1000, then 2000, then
            // the limit shrinks to 500 and the download finishes at 2500.
            request.cachedSize += request.chunkLimit;

            if (request.fileSize <= request.cachedSize)
            {
                request.upToDate = true;
            }
            else if ((request.fileSize - request.cachedSize) < request.chunkLimit)
            {
                request.chunkLimit = request.fileSize - request.cachedSize;
            }
        }
    }

    @Override
    public final void run()
    {
        Thread.currentThread();

        // Wait for any current holder of the lock to release it
        synchronized (downloadLock) {}

        request.downloading = true;

        try
        {
            // Keep fetching chunks until there's nothing to download
            // advancing the offset will set upToDate true when there's nothing more to download
            while (!request.upToDate)
            {
                fetchChunk();
                advanceOffset();
            }

            request.downloading = false;

            // Check MD5
            File targetFile = FileManager.fileFor(appContext, request.fileName);

            String cachedHash = CachedFile.md5Of(targetFile);

            FileManager cache = FileManager.getInstance(appContext);

            // Case-insensitive, so upper- and lower-case hex digests match.
            if (cachedHash.equalsIgnoreCase(request.expectedHash))
            {
                // Success
                request.upToDate = true;
                cache.putChecksum(request.fileName, request.expectedHash);
            }
            else
            {
                Timber.tag("XFA:GetFile").d("MD5 error for downloaded file: %s. [Calculated: %s] [Xmds: %s]", request.fileName, cachedHash, request.expectedHash);

                // The file we have is not correct
                cache.removeEntry(request.fileName);
                request.upToDate = false;
            }

            cache.save(appContext);
        }
        catch (final SoapFault e1)
        {
            TaskDispatcher.report(new LogWriter(appContext, "XFA:GetFile", e1.getMessage()), true);
        }
        catch (final Exception e)
        {
            TaskDispatcher.report(new LogWriter(appContext, 2, "XFA:GetFile", e.getMessage()), true);
        }

        // Convert the request into a "Schedule Index Change" event if this is a layout and
        // expireModifiedLayouts is set to true in the settings.
        if (AppSettings.expireModifiedLayouts && request.type.equals("layout")) {
            // We send the layout id
            try {
                EventBus.getDefault().post(new LayoutModifiedEvent(Integer.parseInt(request.objectId)));
            } catch (NumberFormatException ignored) {}
        }

        request.downloading = false;

        synchronized (FileManager.lock)
        {
            // Decremented once per run, including after a failed download, so the count still
            // reaches zero.
            FileManager.pendingCount--;
        }

        int currentlyPending;

        synchronized (FileManager.lock)
        {
            currentlyPending = FileManager.pendingCount;
        }

        // If there are no more pending, report the inventory and notify
        if (currentlyPending <= 0)
        {
            FileManager.reportInventory(appContext);
            EventBus.getDefault().post(new UpdateScheduleEvent());
        }
    }
}
