/*
 * Downloads one URL into the local file named by key, with at most one fetcher per key running at
 * a time. run first waits on the reporter's lock, then claims the key in the shared
 * activeDownloads list. It issues a HEAD request for size and etag and picks between a ranged
 * resume and a full download. Finally it checks the file against the HEAD size and either stores a
 * checksum or deletes the file. The key is removed from activeDownloads when the HEAD request
 * fails and after the transfer step.
 */
package adspace.exchange;

import android.content.Context;

import com.google.common.base.MoreObjects;

import app.layout.FileManager;

import app.settings.AppStatus;
import app.settings.CachedFile;

import app.settings.TaskDispatcher;

import timber.log.Timber;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CreativeFetcher implements Runnable {
    // Keys of the files currently being downloaded.
    public static final ArrayList<String> activeDownloads;
    public final Context context;
    public final String url;
    public final String key;
    /**
     * Must be set before run, since synchronizing on null throws NullPointerException.
     */
    public TaskDispatcher reporter;

    public CreativeFetcher(final Context context, final String url, final String key) {
        this.context = context;
        this.url = url;
        this.key = key;
    }

    /**
     * Sends a HEAD request with a new client. A missing Content-Length becomes 0, which run treats
     * as "size unknown". The etag may be null. A malformed length throws NumberFormatException
     * through sneakyThrow.
     */
    public final RemoteFileInfo fetchInfo() {
        try {
            Timber.tag("CreativeFetcher").d("downloadInfo: %s. ", this.url);
            final OkHttpClient client = AppStatus.newHttpClientBuilder().retryOnConnectionFailure(true).build();
            try (Response response = client.newCall(new Request.Builder().url(this.url).head()
                    .header("Connection", "close").build()).execute()) {
                // Example: a response with "Content-Length: 1000" and no etag header gives
                // RemoteFileInfo(1000, null).
                return new RemoteFileInfo(Long.parseLong(MoreObjects.firstNonNull(response.header("Content-Length"), "0")),
                        response.header("etag"));
            }
            catch (IOException ex) {
                Timber.tag("CreativeFetcher").w("downloadInfo: %s. IOException: %s", this.url, ex.getMessage());
                throw ex;
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Appends the rest of the remote file to a partial local file. It requests bytes from the
     * current file length onward and accepts only 206 Partial Content. Before writing, it checks
     * that existing bytes plus the bytes still to come equal expectedLength.
     */
    public final void resumeDownload(final File file, final long expectedLength) {
        try {
            Timber.tag("CreativeFetcher").d("resumeDownload: %s. ", this.url);
            final OkHttpClient client = AppStatus.newHttpClientBuilder().retryOnConnectionFailure(true).build();
            // "Accept-Encoding: identity" keeps the body uncompressed, so the byte counts in
            // Content-Length and on disk match the byte offset in Range.
            try (Response response = client.newCall(new Request.Builder().url(this.url)
                    .header("Range", "bytes=" + file.length() + "-").header("Accept-Encoding", "identity")
                    .header("Connection", "close").build()).execute()) {
                if (!response.isSuccessful() || response.code() != 206) {
                    Timber.tag("CreativeFetcher").w("resumeDownload: %s. Not successful response code: %s", this.url, response.code());
                    throw new Exception("Not successful: " + response.code());
                }
                Timber.tag("CreativeFetcher").d("resumeDownload: %s. Successful response code: %s", this.url, response.code());
                // Example: a 400-byte file and a response Content-Length of 600 give 1000, which
                // must equal the HEAD size.
                final long total = Long.parseLong(MoreObjects.firstNonNull(response.header("Content-Length"), "0")) + file.length();
                if (total != expectedLength) {
                    Timber.tag("CreativeFetcher").d("resumeDownload: %s. Incorrect size after resume: %s - %s/%s", this.url, total, expectedLength);
                    throw new Exception("Resume result too long.");
                }
                try (ResponseBody body = response.body()) {
                    if (body == null) {
                        throw new Exception("Empty body");
                    }
                    // appendingSink writes after the existing bytes rather than replacing them.
                    try (BufferedSink buffer = Okio.buffer(Okio.appendingSink(file))) {
                        buffer.writeAll(body.source());
                    }
                }
            }
            catch (IOException ex) {
                Timber.tag("CreativeFetcher").w("resumeDownload: %s. IOException: %s", this.url, ex.getMessage());
                throw ex;
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches the whole file with a plain GET. Any non-2xx status throws before the file is
     * touched. Size checking is left to run.
     */
    public final void startDownload(final File file) {
        try {
            Timber.tag("CreativeFetcher").d("startDownload: %s. ", this.url);
            final OkHttpClient client = AppStatus.newHttpClientBuilder().retryOnConnectionFailure(true).build();
            try (Response response = client.newCall(new Request.Builder().url(this.url).header("Connection", "close")
                    .build()).execute()) {
                if (!response.isSuccessful()) {
                    Timber.tag("CreativeFetcher").w("startDownload: not successful response code: %s", this.url, response.code());
                    throw new Exception("Not successful: " + response.code());
                }
                Timber.tag("CreativeFetcher").d("startDownload: successful response code: %s", this.url, response.code());
                try (ResponseBody body = response.body()) {
                    if (body == null) {
                        throw new Exception("Empty body");
                    }
                    // Okio.sink truncates the file, so any earlier partial content is replaced.
                    try (BufferedSink buffer = Okio.buffer(Okio.sink(file))) {
                        buffer.writeAll(body.source());
                    }
                }
            }
            catch (IOException ex) {
                Timber.tag("CreativeFetcher").w("startDownload: %s. IOException: %s", this.url, ex.getMessage());
                throw ex;
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void run() {
        // Waits until no other thread holds the executor's lock.
        synchronized (this.reporter) {
        }
        // Checks and adds under one lock, so two fetchers with the same key can't both go on. The
        // second logs and returns without touching the file.
        synchronized (CreativeFetcher.activeDownloads) {
            if (CreativeFetcher.activeDownloads.contains(this.key)) {
                Timber.tag("CreativeFetcher").e("run: %s, already downloading", this.key);
                return;
            }
            CreativeFetcher.activeDownloads.add(this.key);
        }
        RemoteFileInfo info;
        try {
            info = this.fetchInfo();
        }
        catch (Exception ex) {
            Timber.tag("CreativeFetcher").e("run: %s, cannot get file info: %s", this.url, ex.getMessage());
            synchronized (CreativeFetcher.activeDownloads) {
                CreativeFetcher.activeDownloads.remove(this.key);
            }
            return;
        }
        try {
            final FileManager fileManager = FileManager.getInstance(this.context);
            final File file = FileManager.fileFor(this.context, this.key);
            try {
                // Resumes only when a local file exists and is shorter than the HEAD size. For
                // example, 400 of 1000 bytes resumes, while 1200 bytes, or any length when the
                // size is unknown (0), starts over.
                if (file.exists()) {
                    final long length = file.length();
                    final long contentLength = info.contentLength;
                    if (length < contentLength) {
                        this.resumeDownload(file, contentLength);
                    }
                    else {
                        this.startDownload(file);
                    }
                }
                else {
                    this.startDownload(file);
                }
                // A size mismatch deletes the file and its entry. Only a complete file gets its
                // etag stored. Without a size from HEAD nothing can be compared, and without an
                // etag the file's MD5 stands for it.
                if (info.contentLength > 0 && file.length() != info.contentLength) {
                    file.delete();
                    fileManager.removeEntry(this.key);
                }
                else {
                    fileManager.putChecksum(this.key, MoreObjects.firstNonNull(info.etag, CachedFile.md5Of(file)));
                }
            }
            catch (Exception ex) {
                // A failed transfer drops the FileManager entry but leaves any partial bytes on
                // disk. A later run finds them through the exists and length check and may resume.
                Timber.tag("CreativeFetcher").e("run: %s", ex.getMessage());
                fileManager.removeEntry(this.key);
            }
        }
        catch (Exception ex) {
            // Reached when FileManager.getInstance or fileFor throws, before any transfer starts.
            Timber.tag("CreativeFetcher").e("run: %s", ex.getMessage());
        }
        synchronized (CreativeFetcher.activeDownloads) {
            // Frees the key so a later fetcher for the same file can run.
            CreativeFetcher.activeDownloads.remove(this.key);
        }
    }

    static {
        // One list shared by every fetcher. All reads and writes synchronize on the list itself.
        activeDownloads = new ArrayList<>();
    }
}
