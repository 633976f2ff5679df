/*
 * Base for the versioned XMDS clients. It holds the server URL and key and declares every SOAP
 * operation a version must provide. Static helpers find the server's protocol version with a plain
 * HTTP GET, storing it through AppStatus, and can set the device clock from the CMS. When the
 * version fetch fails with a TLS error, fetchXmdsVersion may sync the clock and then try exactly
 * once more. The three static retry-at times are shared by all instances; subclasses write them
 * when the server answers 429.
 */
package app.zalsanex;

import android.content.Context;
import android.os.Build;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import app.apk.LogWriter;
import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;

public abstract class XmdsBase {
    public String serverUrl;
    public String serverKey;
    /**
     * Each of these three is written by the matching rate-limited call in the subclasses:
     * registerDisplay, submitStats and submitLog. Being static, they outlive any one client
     * instance.
     */
    public static LocalDateTime registerRetryAt;
    public static LocalDateTime statsRetryAt;
    public static LocalDateTime logRetryAt;

    public XmdsBase(String serverUrl, String serverKey) {
        this.serverUrl = serverUrl;
        this.serverKey = serverKey;
    }

    public abstract byte[] getFile(String id, String type, long chunkOffset, long chunkSize) throws Exception;
    public abstract byte[] getFileChunk(String fileType, String id, long chunkOffset, long chunkSize) throws Exception;
    public abstract String getWidgetData(int widgetId) throws Exception;
    public abstract String getResource(int layoutId, String regionId, String mediaId) throws Exception;
    public abstract String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) throws Exception;
    public abstract int getXmdsVersion();
    public abstract String schedule() throws Exception;
    public abstract String requiredFiles() throws Exception;
    public abstract boolean submitStats(String statsXml) throws Exception;
    public abstract boolean submitLog(String logXml) throws Exception;
    public abstract boolean submitScreenshot(byte[] bytesToUpload) throws Exception;
    public abstract boolean reportFaults(String faultsJson) throws Exception;
    public abstract boolean reportMediaInventory(String mediaInventoryXml) throws Exception;
    public abstract boolean notifyStatus(String statusJson) throws Exception;

    /**
     * Builds a small JSON object from android.os.Build, with manufacturer, model, release and SDK
     * level. This is sent as the operatingSystem property when registering. Any exception during
     * building yields an empty string instead.
     */
    public static String deviceInfo() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("manufacturer", Build.MANUFACTURER);
            obj.put("model", Build.MODEL);
            obj.put("version", Build.VERSION.RELEASE);
            obj.put("sdk", Build.VERSION.SDK_INT);
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the version the server reports, 3 when the body is not an integer, or 0 on any other
     * failure. setClock records that a clock sync has already been attempted, so the SSL path
     * recurses at most once.
     */
    public static int fetchXmdsVersion(Context context, String url, boolean setClock) {
        try {
            final URL addr = new URL(url);
            final OkHttpClient client = AppStatus.newHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

            final Request request = new Request.Builder().url(addr).build();
            final Response response = client.newCall(request).execute();

            // A non-2xx status becomes a generic Exception, which the last handler logs before
            // returning 0.
            if (!response.isSuccessful()) {
                throw new Exception("Unable to connect to XMDS. " + response);
            }

            // A body of exactly "5" gives 5. Any other text, including a trailing newline, throws
            // NumberFormatException and lands in the v3 fallback below.
            final int xmdsVersion = Integer.parseInt(response.body().string());
            response.body().close();

            AppStatus.setXmdsVersion(context, xmdsVersion);
            return xmdsVersion;
        } catch (NumberFormatException e) {
            // A non-numeric version response falls back to v3
            AppStatus.setXmdsVersion(context, 3);
            return 3;
        } catch (SSLException e) {
            TaskDispatcher.report(new LogWriter(context, 1, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
            // The clock is synced only on the first attempt and only when
            // AppSettings.timeSyncFromCms is on. The retry passes true, so a second SSLException
            // falls to the else branch and returns 0.
            if (!setClock && AppSettings.timeSyncFromCms) {
                try {
                    // Sync the clock with what is set on the CMS and try again
                    syncClock(context);
                    return fetchXmdsVersion(context, url, true);
                } catch (Exception e2) {
                    TaskDispatcher.report(new LogWriter(context, 2, "XmdsBase", "Unable to set date, E = " + e.getClass() + "/" + e.getMessage()), true);
                    return 0;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(context, 2, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
            return 0;
        }
    }

    /**
     * Fetches the CMS clock and applies it through AppStatus.setSystemClock. It throws on a bad
     * URL, on a network error, on a non-2xx status or on an absent body; fetchXmdsVersion catches
     * these.
     */
    public static void syncClock(Context context) throws Exception {
        // The https scheme is swapped for http and /clock is appended. The request therefore skips
        // the TLS handshake, which depends on a correct device clock. An address already on http
        // is left unchanged.
        final URL addr = new URL(AppSettings.serverAddress.replace("https://", "http://") + "/clock");
        final OkHttpClient client = AppStatus.newHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        final Request request = new Request.Builder().url(addr).build();
        final Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            throw new Exception("Unable to connect to CMS. " + response);
        }

        if (response.body() == null)
            throw new Exception("Null clock body");

        final String clockOnCms = response.body().string();
        response.body().close();
        // The body must match yyyy-MM-dd'T'HH:mm:ssZ, where Z is a numeric zone offset such as
        // +0000; parsing and setting the clock are left to AppStatus.
        AppStatus.setSystemClock(context, clockOnCms, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
    }
}
