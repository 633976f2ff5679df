/*
 * Adapts an OkHttp-backed HttpURLConnection to ksoap2's ServiceConnection interface, so SOAP
 * requests travel through a caller-supplied OkHttpClient. The constructor opens nothing on the
 * network; it only prepares one connection for one URL, with caching off, both directions enabled
 * and both timeouts set. Every other method forwards to that connection. The usual
 * HttpURLConnection order applies: set the request method, headers and streaming mode first, then
 * write the output stream, then read the response code, headers and input or error stream.
 */
package app.zalsanex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

import org.ksoap2.HeaderProperty;
import org.ksoap2.transport.ServiceConnection;

/**
 * ServiceConnection that uses OkHttpClient instead of the default
 */
public final class OkHttpServiceConnection implements ServiceConnection {
    /**
     * The single underlying connection; each instance serves exactly one request to the URL given
     * at construction.
     */
    public OkHttpURLConnection connection;

    /**
     * The timeout is in milliseconds, as HttpURLConnection expects, and is applied to both connect
     * and read. A malformed serviceURL makes new URL throw MalformedURLException, which is an
     * IOException.
     */
    public OkHttpServiceConnection(OkHttpClient client, String serviceURL, int timeout) throws IOException {
        URL url = new URL(serviceURL);
        connection = new OkHttpURLConnection(url, client);
        connection.setUseCaches(false);
        // Output must be enabled for the SOAP body to be written; input is enabled so the response
        // can be read.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    @Override
    @SuppressWarnings ({"ConstantConditions", "deprecation"})
    public final void connect() throws IOException {
        connection.connect();
    }

    @Override
    @SuppressWarnings ({"ConstantConditions", "deprecation"})
    public final void disconnect() {
        connection.disconnect();
    }

    @Override
    public final InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    @Override
    public final String getHost() {
        // Host, path and port come from the URL given at construction; getPath excludes the query
        // string.
        return connection.getURL().getHost();
    }

    @Override
    public final String getPath() {
        return connection.getURL().getPath();
    }

    @Override
    public final int getPort() {
        // java.net.URL returns -1 when the URL names no explicit port.
        return connection.getURL().getPort();
    }

    @Override
    public final int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * Flattens the multi-valued header map into one HeaderProperty per value. For example, two
     * Set-Cookie values give two entries that share the name. A null map gives an empty list.
     */
    @Override
    public final List getResponseProperties() {
        final List<HeaderProperty> properties = new LinkedList<>();
        final Map<String, List<String>> map = connection.getHeaderFields();
        if(map != null) {
            for (final String name : map.keySet()) {
                List<String> values = map.get(name);
                for(int i=0; i<values.size(); i++) {
                    properties.add(new HeaderProperty(name, values.get(i)));
                }
            }
        }
        return properties;
    }

    @Override
    public final InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    @SuppressWarnings ({"ConstantConditions", "deprecation"})
    public final void setChunkedStreamingMode() {
        // A chunk length of 0 tells HttpURLConnection to use its default chunk size.
        connection.setChunkedStreamingMode(0);
    }

    @Override
    @SuppressWarnings ({"ConstantConditions", "deprecation"})
    public final void setFixedLengthStreamingMode(int contentLength) {
        // The bytes later written to the output stream must total exactly contentLength.
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    @SuppressWarnings ({"ConstantConditions", "deprecation"})
    public final void setRequestMethod(String requestMethod) throws IOException {
        connection.setRequestMethod(requestMethod);
    }

    @Override
    @SuppressWarnings ({"ConstantConditions", "deprecation"})
    public final void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }
}
