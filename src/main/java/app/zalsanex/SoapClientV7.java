/*
 * Sends version 7 requests for widget data, file chunks and display registration. Each override
 * posts to serverUrl with v=7 and the operation name in the query string, and the bodies carry
 * serverKey and AppSettings.hardwareKey but no version property. Calls it does not override run
 * the inherited code. Success clears AppStatus.failureCount, and a transient failure is retried
 * once after 500 ms before AppStatus.resetSession. A 429 on registration sets the shared
 * XmdsBase.registerRetryAt and throws RateLimitException.
 */
package app.zalsanex;

import android.util.Base64;

import app.errors.RateLimitException;
import app.settings.AppStatus;
import app.settings.AppSettings;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

/**
 * Protocol 7 client. It overrides only the layout, file-chunk and registration calls and inherits
 * the rest. That includes reportFaults, which builds its URL from getXmdsVersion and therefore
 * sends v=7 from this class.
 */
public final class SoapClientV7 extends SoapClientV6 {

    public SoapClientV7(String serverUrl, String serverKey) {
        super(serverUrl, serverKey);
    }

    /**
     * Calls the getData operation. widgetId is added as an int property, while the other numeric
     * values in this class are sent as text.
     */
    @Override
    public final String getWidgetData(int id) {
        try {
            int count = 0;
            SoapObject object = new SoapObject("", "getData");
            object.addProperty("serverKey", serverKey);
            object.addProperty("hardwareKey", AppSettings.hardwareKey);
            object.addProperty("widgetId", id);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = object;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=7&method=getData").call("", envelope);
                    AppStatus.failureCount = 0;
                    return (String) envelope.getResponse();
                } catch (SoapFault fault) {
                    throw fault;
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception exception) {
                    // Worked through: one failure sets count to 1 and sleeps 500 ms, and a second
                    // sets it to 2, resets the session and rethrows.
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw exception;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Calls getDependency with the file type, id, offset and size as text. For example, offset 0
     * and chunkSize 65536 request the first 65536 bytes' worth of a file, returned as
     * base64-decoded bytes.
     */
    @Override
    public final byte[] getFileChunk(String fileType, String id, long offset, long chunkSize) {
        try {
            int count = 0;
            SoapObject object = new SoapObject("", "getDependency");
            object.addProperty("serverKey", serverKey);
            object.addProperty("hardwareKey", AppSettings.hardwareKey);
            object.addProperty("fileType", fileType);
            object.addProperty("id", "" + id);
            object.addProperty("chunkOffset", "" + offset);
            object.addProperty("chunkSize", "" + chunkSize);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = object;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=7&method=getDependency").call("", envelope);
                    AppStatus.failureCount = 0;
                    // A reply that is not a SoapPrimitive throws ClassCastException here, after
                    // failureCount was cleared. The generic handler then counts it as a transient
                    // failure.
                    return Base64.decode((String) ((SoapPrimitive) envelope.getResponse()).getValue(), Base64.DEFAULT);
                } catch (SoapFault fault) {
                    throw fault;
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception exception) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw exception;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends every parameter, plus the fixed clientType android and the text returned by
     * XmdsBase.deviceInfo. clientCode is turned into decimal text, so 210 is sent as 210.
     */
    @Override
    public final String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "registerDisplay");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("displayName", AppSettings.displayName);
            soapObject.addProperty("clientType", "android");
            soapObject.addProperty("operatingSystem", XmdsBase.deviceInfo());
            soapObject.addProperty("clientVersion", clientVersion);
            soapObject.addProperty("clientCode", "" + clientCode);
            soapObject.addProperty("macAddress", macAddress);
            soapObject.addProperty("xmrChannel", xmrChannel);
            soapObject.addProperty("xmrPubKey", xmrPubKey);
            soapObject.addProperty("licenceResult", licenceResult);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=7&method=registerDisplay").call("", envelope);
                    AppStatus.failureCount = 0;
                    return (String) envelope.getResponse();
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpException) {
                    // The write goes to the same static registerRetryAt that SoapClientV3 sets, so
                    // a limit hit by either client is visible to both.
                    if (httpException.getStatusCode() == 429) {
                        // This five-minute default stays if there is no Retry-After header or its value is
                        // not a whole number. An HTTP-date value, for example, makes parseInt
                        // throw.
                        XmdsBase.registerRetryAt = new LocalDateTime().plusMinutes(5);
                        try {
                            // The last Retry-After header that parses wins. A value of 30 sets the
                            // retry time 30 seconds after the current local time. A parse failure
                            // stops the scan and keeps the default.
                            for (HeaderProperty property : (List<HeaderProperty>) httpException.getResponseHeaders()) {
                                if ("Retry-After".equalsIgnoreCase(property.getKey())) {
                                    XmdsBase.registerRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(property.getValue()));
                                }
                            }
                        } catch (Exception exception) {
                            // Keep the default delay when the headers can't be read.
                        }
                        // Thrown from inside a catch clause, it bypasses the retry counter and the
                        // session reset and reaches the outer handler directly.
                        throw new RateLimitException();
                    }
                    throw httpException;
                } catch (Exception exception) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw exception;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Besides labelling the client, this value sets v=7 in the inherited reportFaults URL, while
     * the calls in this class hard-code it.
     */
    @Override
    public final int getXmdsVersion() {
        return 7;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same erased cast as the other clients: T is inferred as RuntimeException, and the
        // original throwable propagates unchanged.
        throw (T) thrown;
    }
}
