// Stand-in for kSOAP2's org.ksoap2.transport.HttpTransportSE (the library is not served here):
// posts a SOAP 1.1 envelope over HTTP and reads the reply into it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/** Subclasses give the connection that a call goes through (getServiceConnection). */
public abstract class HttpTransportSE {
    protected String url;
    /** Connect and read timeout in milliseconds. */
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public abstract ServiceConnection getServiceConnection() throws IOException;

    /**
     * Posts envelope.bodyOut and leaves the reply in the envelope (see getResponse there).
     * @throws HttpResponseException for an HTTP status of 300 or more that carries no SOAP Fault
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        final byte[] request = envelope.write();
        final ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setFixedLengthStreamingMode(request.length);
            connection.setRequestMethod("POST");
            connection.connect();
            try (OutputStream out = connection.openOutputStream()) {
                out.write(request);
            }
            final int status = connection.getResponseCode();
            if (status < 300) {
                try (InputStream in = connection.openInputStream()) {
                    envelope.parse(in);
                }
                return;
            }
            // SOAP 1.1 sends a Fault with status 500
            if (status == 500) {
                try (InputStream in = connection.getErrorStream()) {
                    if (in != null && envelope.parse(in)) {
                        return;
                    }
                } catch (IOException | XmlPullParserException notSoap) {
                    // no Fault in it: an HTTP failure like any other
                }
            }
            final List<HeaderProperty> headers = new ArrayList<>();
            for (Object header : connection.getResponseProperties()) {
                // The status line comes as a header without a name
                if (((HeaderProperty) header).getKey() != null) {
                    headers.add((HeaderProperty) header);
                }
            }
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, headers);
        } finally {
            connection.disconnect();
        }
    }
}
