// Stand-in for kSOAP2's org.ksoap2.transport.HttpResponseException (the library is not served here):
// an HTTP status of 300 or more, with the reply's headers.
package org.ksoap2.transport;

import java.io.IOException;
import java.util.List;

import org.ksoap2.HeaderProperty;

public class HttpResponseException extends IOException {
    private final int statusCode;
    private final List<HeaderProperty> responseHeaders;

    public HttpResponseException(String message, int statusCode, List<HeaderProperty> responseHeaders) {
        super(message);
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<HeaderProperty> getResponseHeaders() {
        return responseHeaders;
    }
}
