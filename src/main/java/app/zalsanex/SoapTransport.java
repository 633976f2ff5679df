/*
 * Extends ksoap2's HttpTransportSE so that each SOAP call gets a fresh OkHttp-based connection,
 * built with the app's shared client builder and this transport's own timeout and URL.
 */
package app.zalsanex;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

import app.settings.AppStatus;

public final class SoapTransport extends HttpTransportSE {

    public SoapTransport(String url) {
        super(url);
    }

    /**
     * Both url and timeout are inherited from HttpTransportSE. The same millisecond timeout goes
     * on the OkHttpClient and on the connection, so the two layers agree.
     */
    @Override
    public final ServiceConnection getServiceConnection() throws IOException {
        // Really just controls a custom ServiceConnection using OkHttp internally
        final OkHttpClient primaryClient = AppStatus.newHttpClientBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        return new OkHttpServiceConnection(primaryClient, url, timeout);
    }
}
