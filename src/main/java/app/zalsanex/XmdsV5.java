/*
 * Protocol version 5 client. It inherits every v4 operation unchanged except registration, which
 * also sends xmrChannel and xmrPubKey. Because getXmdsVersion returns 5, each inherited call posts
 * with v=5 in its query string.
 */
package app.zalsanex;

import app.errors.RateLimitException;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

import app.settings.AppStatus;
import app.settings.AppSettings;

public class XmdsV5 extends XmdsV4 {

    public XmdsV5(String serverUrl, String serverKey) {
        super(serverUrl, serverKey);
    }

    /**
     * Same body as the v4 version, plus the two extra properties. It keeps the same retry loop and
     * 429 handling and writes the same static registerRetryAt.
     */
    @Override public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) throws Exception {
        SoapObject request = new SoapObject("", "registerDisplay");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("displayName", AppSettings.displayName);
        request.addProperty("clientType", "android");
        request.addProperty("operatingSystem", deviceInfo());
        request.addProperty("clientVersion", clientVersion);
        request.addProperty("clientCode", "" + clientCode);
        request.addProperty("macAddress", macAddress);
        // These two extra properties are what separate v5 registration from v4.
        request.addProperty("xmrChannel", xmrChannel);
        request.addProperty("xmrPubKey", xmrPubKey);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=registerDisplay").call("", envelope);
                AppStatus.failureCount = 0;
                return (String) envelope.getResponse();
            } catch (SoapFault e) {
                throw e;
            } catch (HttpResponseException e) {
                if (e.getStatusCode() != 429) {
                    throw e;
                } else {
                    // Default back-off if the server gives no Retry-After
                    registerRetryAt = new LocalDateTime().plusMinutes(5);

                    // How long do we need to sleep for?
                    try {
                        for (HeaderProperty header : (List<HeaderProperty>) e.getResponseHeaders()) {
                            if ("Retry-After".equalsIgnoreCase(header.getKey())) {
                                // An integer Retry-After of, for example, 30 gives now plus 30
                                // seconds. A non-integer value is ignored and the five-minute
                                // default stays.
                                registerRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(header.getValue()));
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // As in v4, this escapes the method directly and skips the generic retry
                    // handler.
                    throw new RateLimitException();
                }
            } catch (Exception e) {
                if (counter + 1 >= 2) {
                    AppStatus.resetSession();
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Overrides the v4 value. Every inherited request URL and error message changes with it.
     */
    @Override public int getXmdsVersion() {
        return 5;
    }
}
