/*
 * Fetches one required file on a worker thread. A "resource" entry asks the XMDS client for
 * layout, region and media content, and a widget entry asks for widget data. In both cases the
 * returned text is written under the entry's file name. A widget response that lists further
 * "files" causes one new task to be submitted through TaskDispatcher for each listed file that
 * resolveStatus does not find up to date. Any other entry is handed to
 * FileManager.saveRemoteResource, and a null entry makes FileManager.downloadFileList run instead.
 * Afterwards the task updates the shared FileManager.pendingCount under FileManager.lock, and once
 * the count reaches zero for a non-widget entry it reports the inventory and posts an
 * UpdateScheduleEvent.
 */
package app.settings;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import app.apk.LogWriter;
import app.layout.FileManager;
import timber.log.Timber;
import app.schedule.LayoutModifiedEvent;
import app.schedule.UpdateScheduleEvent;
import app.zalsanex.XmdsBase;
import app.zalsanex.XmdsClientFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;

/** The remote resource task. */
public final class RemoteResourceTask implements Runnable {
  public final Context context;
  /**
   * May be null; run then downloads the file list instead of fetching a single entry.
   */
  public CachedFile requiredFile;

  /**
   * Must be assigned before run; run waits on this monitor until any thread holding it lets go.
   */
  public TaskDispatcher lock;

  /**
   * Instantiates a new remote resource task.
   *
   * @param context the context
   * @param layoutId the layout id
   * @param regionId the region id
   * @param mediaId the media id
   * @param fileName the file name
   */
  public RemoteResourceTask(Context context, int layoutId, String regionId, String mediaId, String fileName) {
    this.context = context;
    // This constructor always builds a "resource" entry, and fileName is where the fetched content
    // will be written.
    this.requiredFile = new CachedFile(context);
    this.requiredFile.type = "resource";
    this.requiredFile.layoutId = layoutId;
    this.requiredFile.regionId = regionId;
    this.requiredFile.mediaId = mediaId;
    this.requiredFile.fileName = fileName;
  }

  /**
   * Instantiates a new fetch required file task.
   *
   * @param context the context
   * @param requiredFile the required file
   */
  public RemoteResourceTask(Context context, CachedFile requiredFile) {
    this.context = context;
    this.requiredFile = requiredFile;
  }

  /**
   * Checks if is retrievable.
   *
   * @return true, if is retrievable
   */
  public boolean isRetrievable() {
    // Retrievable means the content comes straight from the XMDS client, as a widget or a
    // "resource" entry, rather than through FileManager.
    return (requiredFile != null
        && (requiredFile.isWidget() || requiredFile.type.equalsIgnoreCase("resource")));
  }

  @Override
  public void run() {
    try {
      Thread.currentThread();

      // Wait until the lock is free
      synchronized (lock) {
      }

      // Do we have a required file object?
      if (requiredFile != null) {
        // The flag stays true if the fetch fails before the response arrives, which keeps the
        // layout-expiry check below from firing.
        requiredFile.downloading = true;
      }

      if (isRetrievable()) {
        try {
          String responseContent;
          XmdsBase xmds = XmdsClientFactory.create(context);

          if (requiredFile.type.equalsIgnoreCase("resource")) {
            responseContent =
                xmds.getResource(
                    requiredFile.layoutId, requiredFile.regionId, requiredFile.mediaId);
          } else if (requiredFile.isWidget()) {
            responseContent = xmds.getWidgetData(requiredFile.widgetId);
          } else {
            throw new Exception("Unknown type of required file: " + requiredFile.type);
          }

          // We have content!
          requiredFile.downloading = false;

          // The response text is written with the platform default charset; a failure here skips
          // upToDate and is logged by the inner catch.
          Files.write(
              responseContent.getBytes(), FileManager.fileFor(context, requiredFile.fileName));

          requiredFile.upToDate = true;

          // A widget response is JSON whose optional "files" array describes dependent media by
          // id, size, md5, path and saveAs.
          if (requiredFile.isWidget()) {
            JSONObject response = new JSONObject(responseContent);
            if (response.has("files")) {
              JSONArray files = response.getJSONArray("files");

              for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                CachedFile deepRequiredFile = new CachedFile(context.getApplicationContext());
                // A raw-name entry is fetched directly from its path as a URL and stored under the
                // saveAs name.
                deepRequiredFile.rawName = true;
                deepRequiredFile.objectId = file.getString("id");
                deepRequiredFile.type = "media";
                deepRequiredFile.fileSize = file.getLong("size");
                deepRequiredFile.expectedHash = file.getString("md5");
                deepRequiredFile.url = file.getString("path");
                deepRequiredFile.fileName = file.getString("saveAs");

                // resolveStatus sets upToDate from what is held locally, so only stale entries get
                // a new task, built with the application context.
                deepRequiredFile.resolveStatus();

                if (!deepRequiredFile.upToDate) {
                  TaskDispatcher.submit(
                      new RemoteResourceTask(context.getApplicationContext(), deepRequiredFile));
                }
              }
            }
          }
        } catch (Exception e) {
          // Log the error
          Timber.tag("XFA:RetrieveRemoteResource")
              .d(
                  "run: Unable to get: %s, e = %s", requiredFile.fileName, e.getMessage());
        }
      } else if (requiredFile != null) {
        // Any type other than widget or resource, such as a media or layout entry, is saved by
        // FileManager.
        FileManager.saveRemoteResource(context, requiredFile);
      } else {
        FileManager.downloadFileList(context);
      }
    } catch (Exception e) {
      // This catches errors outside the inner try, such as waiting on the lock or
      // saveRemoteResource; the completion steps below still run.
      Timber.tag("XFA:RetrieveRemoteResource").d("run: e = %s", e.getMessage());

      TaskDispatcher.report(
          new LogWriter(context, "RetrieveRemoteResource - Run", e.getMessage()), true);
    }

    if (requiredFile != null) {
      // A modified layout is announced only when its downloading flag is already clear and
      // AppSettings.expireModifiedLayouts is on.
      if (!requiredFile.downloading
          && AppSettings.expireModifiedLayouts
          && requiredFile.type.equalsIgnoreCase("layout")) {
        try {
          // A non-numeric objectId is ignored, and no event is posted.
          int layoutId = Integer.parseInt(requiredFile.objectId);

          EventBus.getDefault().post(new LayoutModifiedEvent(layoutId));
        } catch (NumberFormatException ignored) {
        }
      }

      // The flag is cleared unconditionally, so the entry never stays marked as downloading after
      // the task ends.
      requiredFile.downloading = false;

      // The decrement applies only to entries with a non-empty objectId, and the counter is shared
      // between tasks, hence the lock.
      if (!Strings.isNullOrEmpty(requiredFile.objectId)) {
        synchronized (FileManager.lock) {
          --FileManager.pendingCount;
        }
      }

      // Widget entries never trigger the inventory. For example, when the last of three counted
      // tasks takes pending from 1 to 0, it reports the inventory and asks for a schedule update.
      if (!requiredFile.isWidget()) {
        int pending;
        synchronized (FileManager.lock) {
          pending = FileManager.pendingCount;
        }

        if (pending <= 0) {
          FileManager.reportInventory(context);
          EventBus.getDefault().post(new UpdateScheduleEvent());
        }
      }
    }
  }
}
