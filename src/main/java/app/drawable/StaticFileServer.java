/*
 * Serves local files over HTTP through NanoHTTPD and also turns small JSON POST requests into
 * events or blacklist entries. serve routes on the URI: trigger and duration bodies are posted on
 * the default EventBus, fault adds to Blacklist, and status and info answer directly. Every other
 * path is looked up in rootDirs and passed to serveFile. serveFile handles ETag, If-None-Match,
 * If-Range and a single byte range, answering 200, 206, 304 or 416. The static initializer adds
 * font and JSON types to NanoHTTPD's shared MIME table.
 */
package app.drawable;

import fi.iki.elonen.NanoHTTPD;

import logging.Blacklist;
import app.diagnostics.ErrorStatus;
import timber.log.Timber;
import app.layout.LocationTracker;
import app.schedule.WidgetDataUpdateEvent;
import app.schedule.WebHookDurationActionEvent;
import app.schedule.WebHookTriggerActionEvent;
import app.settings.AppSettings;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;

public final class StaticFileServer extends NanoHTTPD
{
    /**
     * Roots are searched in list order, and the first one containing the requested path serves it,
     * so earlier roots shadow same-named files in later ones.
     */
    public ArrayList<File> rootDirs;

    public StaticFileServer(final String hostname, final int port, final File wwwRoot)
    {
        super(hostname, port);

        rootDirs = new ArrayList<File>();
        rootDirs.add(wwwRoot);
    }

    /**
     * Every string response built here advertises Accept-Ranges, so the error and status helpers
     * inherit the header.
     */
    public static Response newResponse(final Response.Status status, final String mime, final String body)
    {
        final Response res = newFixedLengthResponse(status, mime, body);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    public static Response forbidden(final String msg)
    {
        return StaticFileServer.newResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + msg);
    }

    public static Response internalError(final String msg)
    {
        return StaticFileServer.newResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + msg);
    }

    /**
     * Answers for a file that already exists. Header keys are looked up in lower case, as
     * NanoHTTPD stores them, and failure to open the file becomes 403.
     */
    public static Response serveFile(final Map<String, String> headers, final File file, final String mime)
    {
        Response res;
        // The ETag is the hex hashCode of the path, modification time and length joined together,
        // so it changes when the file is rewritten or resized; every branch below compares or
        // returns it.
        try
        {
            // Calculate etag
            final String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // A range header without the bytes= prefix still counts as a range request below, with
            // startFrom 0 and an open end, so on a non-empty file it gets the whole content as
            // 206.
            String range = headers.get("range");
            if (range != null)
            {
                if (range.startsWith("bytes="))
                {
                    range = range.substring("bytes=".length());
                    final int minus = range.indexOf('-');
                    try {
                        // A suffix range such as bytes=-500 has its dash at index 0, so nothing is
                        // parsed and it is served from byte 0.
                        if (minus > 0)
                        {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            // For bytes=500- startFrom is already set when the empty end fails to
                            // parse, so the ignored exception leaves 500 with an open end of -1.
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    }
                    catch (NumberFormatException ignored) { }
                }
            }

            // Check if Etag is the same as in the client's cache, if any.
            final String ifRange = headers.get("if-range");
            // Without If-Range, or with one equal to the current ETag, a range may be honoured; a
            // stale If-Range sends the request to the full-file or 304 branches.
            final boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));

            final String cacheControl = headers.get("cache-control");
            final String ifNoneMatch = headers.get("if-none-match");
            // If-None-Match matches on * or on the exact ETag string, but a Cache-Control of
            // exactly no-cache turns the 304 off.
            final boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null
                    && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag))
                    && (cacheControl == null || !cacheControl.equals("no-cache"));

            // Change return code and add Content-Range header when skipping is requested
            final long fileLen = file.length();

            // A range is served only when its start lies inside the file. On a 1000-byte file,
            // bytes=200-299 lands here while bytes=1000- gets 416, and an empty file answers any
            // range with 416.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen)
            {
                // A matching If-None-Match takes precedence over the range.
                if (headerIfNoneMatchPresentAndMatching)
                {
                    res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                }
                else
                {
                    // Range request

                    long newLen = 0;
                    // An open or too-large end is clamped to the last byte: bytes=200-5000 on a
                    // 1000-byte file becomes 200-999, a length of 800.
                    if (endAt < 0 || endAt >= fileLen)
                    {
                        endAt = fileLen - 1;
                    }
                    newLen = endAt - startFrom + 1;
                    // An end before the start, as in bytes=500-100, gives a negative length that
                    // is floored at 0, while Content-Range still shows 500-100.
                    if (newLen < 0)
                    {
                        newLen = 0;
                    }

                    final FileInputStream fis = new FileInputStream(file);
                    // The stream is advanced to startFrom before the response reads newLen bytes
                    // from it.
                    fis.skip(startFrom);

                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
            else if (headerIfRangeMissingOrMatching && range !=
            null && startFrom >= fileLen)
            {
                res = newResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                res.addHeader("Content-Range", "bytes */" + fileLen);
                res.addHeader("ETag", etag);

            }
            else if (range == null && headerIfNoneMatchPresentAndMatching) {
                res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", etag);

            }
            else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                // A stale If-Range with a matching If-None-Match still gets 304 rather than the
                // full file.
                res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", etag);
            }
            else {
                // Full file
                res = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), fileLen);
                res.addHeader("Accept-Ranges", "bytes");
                res.addHeader("ETag", etag);
            }
        }
        catch (IOException ioe) {
            // Opening the stream can throw, for example when the file is unreadable, and that is
            // reported as 403, not 404.
            res = forbidden("Reading file failed.");
        }

        return res;
    }

    @Override
    public final Response serve(final IHTTPSession session)
    {
        final Map<String, String> headers = session.getHeaders();
        final String uri = session.getUri();

        Response r;

        // All roots are checked before routing, so while any entry is not a directory every
        // request, status included, gets a 500.
        for (final File rootDir : rootDirs)
        {
            if (!rootDir.isDirectory())
            {
                return internalError("given path is not a directory (" + rootDir + ").");
            }
        }

        final Map<String, String> header = Collections.unmodifiableMap(headers);

        switch (uri)
        {
            case "trigger":
            case "/trigger":
                // Trigger needs POST with JSON carrying a string trigger and optionally an int id,
                // which defaults to 0. Any failure, including a missing body, gives 500.
                if (session.getMethod() == Method.POST)
                {
                    final HashMap<String, String> files = new HashMap<String, String>();
                    try
                    {
                        // parseBody puts a raw, non-form request body under the postData key,
                        // which is what each POST handler reads.
                        session.parseBody(files);

                        final String value = files.get("postData");
                        final JSONObject json = new JSONObject(value);

                        EventBus.getDefault().post(new WebHookTriggerActionEvent(json.getString("trigger"), json.optInt("id", 0)));
                        return newResponse(Response.Status.NO_CONTENT, "text/plain", "");
                    }
                    catch (Exception e)
                    {
                        return internalError("Failed to parse body");
                    }
                }
                return newResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed");

            // UP endpoint
            case "status":
            case "/status":
                return newResponse(Response.Status.OK, "text/plain", "UP");

            case "info":
            case "/info":
                // Returns the hardware key, display name and time zone, adding coordinates only
                // after LocationTracker reports an update. A JSONException is logged, and the
                // fields put so far are still returned with 200.
                JSONObject result = new JSONObject();
                try
                {
                    result.put("hardwareKey", AppSettings.hardwareKey);
                    result.put("displayName", AppSettings.displayName);
                    result.put("timeZone", AppSettings.displayTimeZone);

                    if (LocationTracker.locationUpdated)
                    {
                        result.put("latitude", LocationTracker.lastLocation.getLatitude());
                        result.put("longitude", LocationTracker.lastLocation.getLongitude());
                    }
                }
                catch (JSONException e)
                {
                    Timber.tag("EmbeddedWebServer").e("Error getting info: e = %s", e.getMessage());
                }
                return newResponse(Response.Status.OK, "application/json", result.toString());

            // Fault is local-only: the remote host name must equal localhost, ignoring case, and
            // only POST is accepted.
            case "fault":
            case "/fault":
                // Access control: must be from the local machine
                if (!session.getRemoteHostName().equalsIgnoreCase("localhost"))
                {
                    return forbidden("External access not allowed to this resource");
                }

                if (session.getMethod() == Method.POST)
                {
                    final HashMap<String, String> files = new HashMap<String, String>();
                    try
                    {
                        session.parseBody(files);

                        final String value = files.get("postData");
                        final JSONObject json = new JSONObject(value);

                        final String key = json.getString("key");
                        // A key with an underscore, such as page_12, becomes an ErrorStatus for
                        // page 12 that expires ttl seconds from now. The second
                        // underscore-separated segment must parse as an int, and a key like page_
                        // with no such segment fails with 500.
                        if (key.contains("_"))
                        {
                            final String[] split = key.split("_");

                            final int code = json.getInt("code");
                            final int pageId = Integer.parseInt(split[1]);
                            final int ttl = json.getInt("ttl");
                            final String reason = json.getString("reason");

                            final ErrorStatus status = new ErrorStatus(code, reason, new LocalDateTime().plusSeconds(ttl), pageId);
                            status.key = key;

                            Blacklist.add(status);
                        }
                        else
                        {
                            Blacklist.add(key, json.getInt("code"), json.getInt("ttl"), json.getString("reason"));
                        }
                        return newResponse(Response.Status.NO_CONTENT, "text/plain", "");
                    }
                    catch (Exception e)
                    {
                        return internalError("Failed to parse body");
                    }
                }
                return newResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed");

            default:

                // Duration routes are matched before the localhost check below, so unlike file
                // requests they accept remote callers.
                if (uri.startsWith("/duration/") || uri.startsWith("duration/"))
                {
                    if (session.getMethod() == Method.POST)
                    {
                        // The kind is chosen by substring of the whole URI in the order extend,
                        // set, expire, so /duration/reset counts as set. A URI containing none of
                        // them gets 406.
                        String type = "extend";
                        if (uri.contains("extend"))
                        {
                            type = "extend";
                        }
                        else if (uri.contains("set"))
                        {
                            type = "set";
                        }
                        else if (uri.contains("expire"))
                        {
                            type = "expire";
                        }
                        else
                        {
                            return newResponse(Response.Status.NOT_ACCEPTABLE, "text/plain", "Invalid Route");
                        }

                        final HashMap<String, String> files = new HashMap<String, String>();
                        try
                        {
                            session.parseBody(files);

                            final String value = files.get("postData");
                            final JSONObject json = new JSONObject(value);

                            // id is required, and duration defaults to 0.
                            EventBus.getDefault().post(new WebHookDurationActionEvent(json.getInt("id"), json.optInt("duration", 0), type));
                            return newResponse(Response.Status.NO_CONTENT, "text/plain", "");
                        }
                        catch (Exception e)
                        {
                            return internalError("Failed to parse body");
                        }
                    }
                    return newResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed");
                }

                // Access control: must be from the local machine
                if (!session.getRemoteHostName().equalsIgnoreCase("localhost"))
                {
                    return forbidden("External access not allowed to this resource");
                }

                // Prohibit getting out of current directory
                if (uri.contains("../"))
                {
                    return forbidden("Won't serve ../ for security reasons.");
                }

                File f;
                boolean found = false;

                // Remove URL arguments
                String cleanedUri = uri.trim().replace(File.separatorChar, '/');
                // The query is cut at the first ?, so /7.json?x=1 is looked up as /7.json.
                if (cleanedUri.indexOf('?') >= 0)
                {
                    cleanedUri = cleanedUri.substring(0, cleanedUri.indexOf('?'));
                }

                int mRootDirIndex = 0;
                f = null;
                while (!found && mRootDirIndex < rootDirs.size())
                {
                    f = rootDirs.get(mRootDirIndex);
                    found = (new File(f, cleanedUri)).exists();
                    mRootDirIndex++;
                }

                if (!found)
                {
                    return newResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
                }
                // servedRoot keeps the matching root because f is reassigned to the requested file
                // itself.
                final File servedRoot = f;
                f = new File(f, cleanedUri);
                try
                {
                    // Canonical paths catch escapes that the ../ substring test misses, such as a
                    // trailing /.. or a symbolic link leading outside the root.
                    if (!isWithin(servedRoot, f))
                    {
                        return forbidden("Won't serve files outside the root directory.");
                    }
                }
                catch (IOException e)
                {
                    return forbidden("Reading file failed.");
                }
                if (f.isDirectory())
                {
                    return forbidden("No directory listing.");
                }

                // An HTML file requested with a width parameter is returned as UTF-8 text with
                // [[ViewPortWidth]] replaced by that value, without ETag or range handling.
                // Without the placeholder it goes through serveFile, and a read error leaves r
                // null.
                if (cleanedUri.contains(".html") && session.getParameters().containsKey("width"))
                {
                    r = null;

                    try
                    {
                        final String viewPortWidth = session.getParms().get("width");
                        final String fileContents = Files.asCharSource(f, StandardCharsets.UTF_8).read();
                        // Fill in the viewport width placeholder
                        if (fileContents.contains("[[ViewPortWidth]]") && viewPortWidth != null)
                        {
                            r = newResponse(Response.Status.OK, "text/html", fileContents.replace("[[ViewPortWidth]]", viewPortWidth));
                        }
                        else
                        {
                            r = serveFile(header, f, getMimeTypeForFile(cleanedUri));
                        }
                    }
                    catch (IOException ignored) {  }
                }
                else if (cleanedUri.contains(".json"))
                {
                    try
                    {
                        // The json file is named after a numeric id, which is announced
                        final int pageId = Integer.parseInt(cleanedUri.replace("/", "").split("\\.")[0]);

                        // For /42.json this posts a WidgetDataUpdateEvent for page 42 before
                        // serving the file. A name that is not a number, or a file in a subfolder
                        // such as /a/42.json, skips the event but is still served.
                        EventBus.getDefault().post(new WidgetDataUpdateEvent(pageId, 0));
                    }
                    catch (Exception ignored) {  }

                    r = serveFile(header, f, getMimeTypeForFile(cleanedUri));
                }
                else
                {
                    // Stream the file to the client
                    r = serveFile(header, f, getMimeTypeForFile(cleanedUri));
                }

                // r is null only when the HTML branch failed to read the file, which is answered
                // as 404.
                return r == null
                        ? newResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.")
                        : r;
        }
    }

    /**
     * Gzip is never applied, so bodies stay the raw bytes that Content-Length and Content-Range
     * describe.
     */
    @Override
    public final boolean useGzipWhenAccepted(final Response response)
    {
        return false;
    }

    /**
     * Adding the separator before the prefix test stops a root /www from accepting /www2/x; the
     * root path itself also counts as within.
     */
    private static boolean isWithin(final File base, final File file) throws IOException
    {
        final String basePath = base.getCanonicalPath();
        final String path = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * mimeTypes() returns NanoHTTPD's static extension table, so once the class is loaded these
     * entries apply to getMimeTypeForFile in every instance.
     */
    static
    {
        // Extra mime types for fonts and JSON
        mimeTypes();
        mimeTypes().put("eot", "application/vnd.ms-fontobject");
        mimeTypes().put("oft", "application/font-sfnt");
        mimeTypes().put("ttf", "application/font-sfnt");
        mimeTypes().put("woff", "application/font-woff");
        mimeTypes().put("woff2", "application/font-woff2");
        mimeTypes().put("json", "application/json");
    }
}
