package app.settings;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.apk.LogWriter;
import app.zalsanex.XmdsFileException;
import uk.org.galrivio.player.Xibo;

/**
 * The app's task dispatcher (it reports nothing itself): log entries, status reports, file and
 * resource fetches and commands run on its executors. The tasks wait on it (their back-reference)
 * before they work, so the dispatcher sets that field on each task it is handed; callers that hand
 * a task to an executor themselves set it the same way.
 */
public final class TaskDispatcher {
    public static final TaskDispatcher instance = new TaskDispatcher();

    /** The file queue: downloads and resource fetches, and the senders and fetchers handed to it. */
    public final ThreadPoolExecutor executor = newExecutor(2);

    /** Log entries, status reports, stats and purges, one at a time. */
    public final ThreadPoolExecutor backgroundExecutor = newExecutor(1);

    /** Screenshots and commands, one at a time. */
    public final ThreadPoolExecutor mainExecutor = newExecutor(1);

    private static ThreadPoolExecutor newExecutor(int threads) {
        return new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /** Writes a log entry into the log table: queued, or at once in this thread. */
    public static void report(LogWriter entry, boolean queue) {
        entry.lock = instance;
        if (queue) {
            instance.backgroundExecutor.execute(entry);
        } else {
            entry.run();
        }
    }

    /** Queues a status report to the CMS. */
    public static void submit(StatusUpdateTask task) {
        task.lock = instance;
        instance.backgroundExecutor.execute(task);
    }

    /** Queues a resource fetch on the file queue. */
    public static void submit(RemoteResourceTask task) throws XmdsFileException {
        checkCms();
        task.lock = instance;
        instance.executor.execute(task);
    }

    /** Queues a file download on the file queue. */
    public static void submit(FileDownloadTask task) throws XmdsFileException {
        checkCms();
        task.downloadLock = instance;
        instance.executor.execute(task);
    }

    /** Fetches a resource now, in this thread, for a caller that reads the file right after. */
    public static void execute(RemoteResourceTask task) throws XmdsFileException {
        checkCms();
        task.lock = instance;
        task.run();
    }

    /** Queues a command to run on the device. */
    public static void runCommand(Runnable command) {
        instance.mainExecutor.execute(command);
    }

    /** The tasks waiting or running outside the file queue. */
    public static int getPendingCount() {
        return instance.backgroundExecutor.getActiveCount() + instance.backgroundExecutor.getQueue().size()
                + instance.mainExecutor.getActiveCount() + instance.mainExecutor.getQueue().size();
    }

    // Fetches from the CMS wait while the CMS does not answer (the version probe failed).
    private static void checkCms() throws XmdsFileException {
        if (!Xibo.isXmdsAvailable()) {
            throw new XmdsFileException("The CMS is not available, the fetch is not queued");
        }
    }
}
