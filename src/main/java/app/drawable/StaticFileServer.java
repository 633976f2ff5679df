package app.drawable;

import androidx.recyclerview.widget.v_2;

import logging.Blacklist;
import app.diagnostics.ErrorStatus;
import logging.Log2;
import app.layout.LocationTracker;
import app.schedule.FlaggedValue;
import app.schedule.IndexedLabel;
import app.schedule.NamedCount;
import app.settings.Settings2;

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

public final class StaticFileServer extends d3.a_2
{
    public ArrayList<File> rootDirs;

    public StaticFileServer(final String hostname, final int port, final File wwwRoot)
    {
        super(hostname, port);

        rootDirs = new ArrayList<File>();
        rootDirs.add(wwwRoot);
    }

    public static d3.a_2.m_2 newResponse(final d3.a_2.m_2.d_2 status, final String mime, final String body)
    {
        final d3.a_2.m_2 res = d3.a_2.f(status, mime, body);
        res.c("Accept-Ranges", "bytes");
        return res;
    }

    public static d3.a_2.m_2 forbidden(final String msg)
    {
        return StaticFileServer.newResponse(d3.a_2.m_2.d_2.FORBIDDEN, "text/plain", "FORBIDDEN: " + msg);
    }

    public static d3.a_2.m_2 internalError(final String msg)
    {
        return StaticFileServer.newResponse(d3.a_2.m_2.d_2.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + msg);
    }

    public static d3.a_2.m_2 serveFile(final Map<String, String> headers, final File file, final String mime)
    {
        d3.a_2.m_2 res;
        try
        {
            // Calculate etag
            final String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            String range = headers.get("range");
            if (range != null)
            {
                if (range.startsWith("bytes="))
                {
                    range = range.substring("bytes=".length());
                    final int minus = range.indexOf('-');
                    try {
                        if (minus > 0)
                        {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    }
                    catch (NumberFormatException ignored) { }
                }
            }

            // Check if Etag is the same as in the client's cache, if any.
            final String ifRange = headers.get("if-range");
            final boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));

            final String cacheControl = headers.get("cache-control");
            final String ifNoneMatch = headers.get("if-none-match");
            final boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null
                    && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag))
                    && (cacheControl == null || !cacheControl.equals("no-cache"));

            // Change return code and add Content-Range header when skipping is requested
            final long fileLen = file.length();

            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen)
            {
                if (headerIfNoneMatchPresentAndMatching)
                {
                    res = newResponse(d3.a_2.m_2.d_2.NOT_MODIFIED, mime, "");
                    res.c("ETag", etag);
                }
                else
                {
                    // Range request

                    long newLen = 0;
                    if (endAt < 0)
                    {
                        endAt = fileLen - 1;
                    }
                    newLen = endAt - startFrom + 1;
                    if (newLen < 0)
                    {
                        newLen = 0;
                    }

                    final FileInputStream fis = new FileInputStream(file);
                    fis.skip(startFrom);

                    res = new d3.a_2.m_2(d3.a_2.m_2.d_2.PARTIAL_CONTENT, mime, fis, newLen);
                    res.c("Accept-Ranges", "bytes");
                    res.c("Content-Length", "" + newLen);
                    res.c("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.c("ETag", etag);
                }
            }
            else if (headerIfRangeMissingOrMatching && range !=
            null && startFrom >= fileLen)
            {
                res = newResponse(d3.a_2.m_2.d_2.RANGE_NOT_SATISFIABLE, "text/plain", "");
                res.c("Content-Range", "bytes */" + fileLen);
                res.c("ETag", etag);

            }
            else if (range == null && headerIfNoneMatchPresentAndMatching) {
                res = newResponse(d3.a_2.m_2.d_2.NOT_MODIFIED, mime, "");
                res.c("ETag", etag);

            }
            else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                res = newResponse(d3.a_2.m_2.d_2.NOT_MODIFIED, mime, "");
                res.c("ETag", etag);
            }
            else {
                // Full file
                res = new d3.a_2.m_2(d3.a_2.m_2.d_2.OK, mime, new FileInputStream(file), (int) file.length());
                res.c("Accept-Ranges", "bytes");
                res.c("ETag", etag);
            }
        }
        catch (IOException ioe) {
            res = forbidden("Reading file failed.");
        }

        return res;
    }

    @Override
    public final d3.a_2.m_2 h(final d3.a_2.l_2 session)
    {
        final Map<String, String> headers = ((d3.a_2.k_2)session).i;
        final String uri = ((d3.a_2.k_2)session).f;

        d3.a_2.m_2 r;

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
                if (v_2.a(((d3.a_2.k_2)session).g, 3))
                {
                    final HashMap<String, String> files = new HashMap<String, String>();
                    try
                    {
                        ((d3.a_2.k_2)session).h(files);

                        final String value = files.get("postData");
                        final JSONObject json = new JSONObject(value);

                        b3.c_2.b().e(new NamedCount(json.getString("trigger"), json.optInt("id", 0)));
                        return newResponse(d3.a_2.m_2.d_2.NO_CONTENT, "text/plain", "");
                    }
                    catch (Exception e)
                    {
                        return internalError("Failed to parse body");
                    }
                }
                return newResponse(d3.a_2.m_2.d_2.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed");

            // UP endpoint
            case "status":
            case "/status":
                return newResponse(d3.a_2.m_2.d_2.OK, "text/plain", "UP");

            case "info":
            case "/info":
                JSONObject result = new JSONObject();
                try
                {
                    result.put("hardwareKey", Settings2.hardwareKey);
                    result.put("displayName", Settings2.displayName);
                    result.put("timeZone", Settings2.displayTimeZone);

                    if (LocationTracker.locationUpdated)
                    {
                        result.put("latitude", LocationTracker.lastLocation.getLatitude());
                        result.put("longitude", LocationTracker.lastLocation.getLongitude());
                    }
                }
                catch (JSONException e)
                {
                    final Log2 log = Log2.getLogger("EmbeddedWebServer");
                    log.error("Error getting info: e = %s", e.getMessage());
                }
                return newResponse(d3.a_2.m_2.d_2.OK, "application/json", result.toString());

            case "fault":
            case "/fault":
                // Access control: must be from the local machine
                if (!((d3.a_2.k_2)session).m.equalsIgnoreCase("localhost"))
                {
                    return forbidden("External access not allowed to this resource");
                }

                if (v_2.a(((d3.a_2.k_2)session).g, 3))
                {
                    final HashMap<String, String> files = new HashMap<String, String>();
                    try
                    {
                        ((d3.a_2.k_2)session).h(files);

                        final String value = files.get("postData");
                        final JSONObject json = new JSONObject(value);

                        final String key = json.getString("key");
                        if (key.contains("_"))
                        {
                            final String[] split = key.split("_");

                            final int code = json.getInt("code");
                            final int pageId = Integer.parseInt(split[1]);
                            final int ttl = json.getInt("ttl");
                            final String reason = json.getString("reason");

                            final ErrorStatus status = new ErrorStatus(code, reason, new LocalDateTime().y(ttl), pageId);
                            status.key = key;

                            Blacklist.add(status);
                        }
                        else
                        {
                            Blacklist.add(key, json.getInt("code"), json.getInt("ttl"), json.getString("reason"));
                        }
                        return newResponse(d3.a_2.m_2.d_2.NO_CONTENT, "text/plain", "");
                    }
                    catch (Exception e)
                    {
                        return internalError("Failed to parse body");
                    }
                }
                return newResponse(d3.a_2.m_2.d_2.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed");

            default:

                if (uri.startsWith("/duration/") || uri.startsWith("duration/"))
                {
                    if (v_2.a(((d3.a_2.k_2)session).g, 3))
                    {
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
                            return newResponse(d3.a_2.m_2.d_2.NOT_ACCEPTABLE, "text/plain", "Invalid Route");
                        }

                        final HashMap<String, String> files = new HashMap<String, String>();
                        try
                        {
                            ((d3.a_2.k_2)session).h(files);

                            final String value = files.get("postData");
                            final JSONObject json = new JSONObject(value);

                            b3.c_2.b().e(new IndexedLabel(json.getInt("id"), json.optInt("duration", 0), type));
                            return newResponse(d3.a_2.m_2.d_2.NO_CONTENT, "text/plain", "");
                        }
                        catch (Exception e)
                        {
                            return internalError("Failed to parse body");
                        }
                    }
                    return newResponse(d3.a_2.m_2.d_2.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed");
                }

                // Access control: must be from the local machine
                if (!((d3.a_2.k_2)session).m.equalsIgnoreCase("localhost"))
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
                    return newResponse(d3.a_2.m_2.d_2.NOT_FOUND, "text/plain", "Error 404, file not found.");
                }
                final File servedRoot = f;
                f = new File(f, cleanedUri);
                try
                {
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

                if (cleanedUri.contains(".html") && ((d3.a_2.k_2)session).h.containsKey("width"))
                {
                    r = null;

                    try
                    {
                        final String viewPortWidth = ((d3.a_2.k_2)session).g().get("width");
                        final String fileContents = Files.asCharSource(f, StandardCharsets.UTF_8).read();
                        // Fill in the viewport width placeholder
                        if (fileContents.contains("[[ViewPortWidth]]") && viewPortWidth != null)
                        {
                            r = newResponse(d3.a_2.m_2.d_2.OK, "text/html", fileContents.replace("[[ViewPortWidth]]", viewPortWidth));
                        }
                        else
                        {
                            r = serveFile(header, f, d3.a_2.c(cleanedUri));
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

                        b3.c_2.b().e(new FlaggedValue(pageId, 0));
                    }
                    catch (Exception ignored) {  }

                    r = serveFile(header, f, d3.a_2.c(cleanedUri));
                }
                else
                {
                    // Stream the file to the client
                    r = serveFile(header, f, d3.a_2.c(cleanedUri));
                }

                return r == null
                        ? newResponse(d3.a_2.m_2.d_2.NOT_FOUND, "text/plain", "Error 404, file not found.")
                        : r;
        }
    }

    @Override
    public final boolean j(final d3.a_2.m_2 response)
    {
        return false;
    }

    private static boolean isWithin(final File base, final File file) throws IOException
    {
        final String basePath = base.getCanonicalPath();
        final String path = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    static
    {
        // Extra mime types for fonts and JSON
        d3.a_2.e();
        d3.a_2.e().put("eot", "application/vnd.ms-fontobject");
        d3.a_2.e().put("oft", "application/font-sfnt");
        d3.a_2.e().put("ttf", "application/font-sfnt");
        d3.a_2.e().put("woff", "application/font-woff");
        d3.a_2.e().put("woff2", "application/font-woff2");
        d3.a_2.e().put("json", "application/json");
    }
}
