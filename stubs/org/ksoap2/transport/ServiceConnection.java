// Stand-in for kSOAP2's org.ksoap2.transport.ServiceConnection (the library is not served here):
// the HTTP connection that HttpTransportSE posts a request through.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ServiceConnection {
    void connect() throws IOException;

    void disconnect();

    InputStream getErrorStream();

    String getHost();

    String getPath();

    int getPort();

    int getResponseCode() throws IOException;

    /** @return the reply's headers, as {@link org.ksoap2.HeaderProperty} */
    List getResponseProperties();

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void setChunkedStreamingMode();

    void setFixedLengthStreamingMode(int contentLength);

    void setRequestMethod(String requestMethod) throws IOException;

    void setRequestProperty(String key, String value);
}
