/*
 * Implements protocol version 4 as SOAP 1.1 calls. Each operation builds a request holding
 * serverKey, the hardware key from AppSettings and its own arguments. It posts the request to
 * serverUrl with the version and method name in the query string, then unwraps the response. Every
 * networked call follows the same retry rule: a SOAP fault or HTTP error is rethrown at once; any
 * other exception gets one more try after 500 ms; a second failure resets the session through
 * AppStatus and rethrows. A success zeroes AppStatus.failureCount. getWidgetData, getFileChunk and
 * reportFaults always throw in this version.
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
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

public class XmdsV4 extends XmdsBase {

    public XmdsV4(String serverUrl, String serverKey) {
        super(serverUrl, serverKey);
    }

    /**
     * The message uses getXmdsVersion(), so a subclass that inherits this method reports its own
     * number, for example "Not available in v5".
     */
    @Override public String getWidgetData(int widgetId) throws Exception {
        throw new Exception("Not available in v" + getXmdsVersion());
    }

    @Override public byte[] getFileChunk(String fileType, String id, long chunkOffset, long chunkSize) throws Exception {
        throw new Exception("Not available in v" + getXmdsVersion());
    }

    /**
     * Returns one chunk of a file as raw bytes. The offset and size go out as decimal strings, and
     * the server's base64 reply is decoded here.
     */
    @Override public final byte[] getFile(String id, String type, long chunkOffset, long chunkSize) throws Exception {
        SoapObject request = new SoapObject("", "getFile");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("fileId", "" + id);
        request.addProperty("fileType", type);
        request.addProperty("chunkOffset", "" + chunkOffset);
        request.addProperty("chuckSize", "" + chunkSize);

        // The envelope is built once and passed again on the retry. Its response field is
        // overwritten by each successful call.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        // Trace of the loop: attempt 0 fails, 0+1>=2 is false, so it sleeps and loops; attempt 1
        // fails, 1+1>=2 is true, so it resets the session and throws. That makes at most two
        // attempts.
        for (int counter = 0; ; counter++) {
            try {
                // A new transport, and so a new OkHttp connection, is built for each attempt. With
                // serverUrl S, the target is S?v=4&method=getFile.
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=getFile").call("", envelope);
                // Reached only when call() returns without throwing. A cast or decode error after
                // this line is still inside the try, so it counts as a failed attempt.
                AppStatus.failureCount = 0;

                // The response must be a SoapPrimitive that wraps base64 text; any other type
                // throws ClassCastException, which goes to the generic retry handler.
                String base64 = (String) ((SoapPrimitive) envelope.getResponse()).getValue();
                return Base64.decode(base64, Base64.DEFAULT);
            } catch (SoapFault | HttpResponseException e) {
                throw e;
            } catch (Exception e) {
                if (counter + 1 >= 2) {
                    AppStatus.resetSession();
                    throw e;
                }
                // An interrupt during the pause throws InterruptedException out of the method
                // before the next attempt.
                Thread.sleep(500);
            }
        }
    }

    /**
     * Returns the server-rendered resource for one media item in a layout region. The response is
     * cast directly to String.
     */
    @Override public final String getResource(int layoutId, String regionId, String mediaId) throws Exception {
        SoapObject request = new SoapObject("", "getResource");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("layoutId", "" + layoutId);
        request.addProperty("regionId", regionId);
        request.addProperty("mediaId", mediaId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=getResource").call("", envelope);
                AppStatus.failureCount = 0;
                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException e) {
                throw e;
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
     * Sends the media inventory XML to the SOAP method named mediaInventory. The result is true
     * only when the response text is exactly "true".
     */
    @Override public final boolean reportMediaInventory(String inventoryXml) throws Exception {
        SoapObject request = new SoapObject("", "mediaInventory");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("mediaInventory", inventoryXml);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=mediaInventory").call("", envelope);
                AppStatus.failureCount = 0;
                // The match is exact and case-sensitive, so "TRUE" or "1" gives false rather than
                // an error.
                return (envelope.getResponse().toString().equals("true"));
            } catch (SoapFault | HttpResponseException e) {
                throw e;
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
     * Sends a status JSON string; the boolean result follows the same exact "true" match.
     */
    @Override public final boolean notifyStatus(String statusJson) throws Exception {
        SoapObject request = new SoapObject("", "notifyStatus");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("status", statusJson);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=notifyStatus").call("", envelope);
                AppStatus.failureCount = 0;
                return (envelope.getResponse().toString().equals("true"));
            } catch (SoapFault | HttpResponseException e) {
                throw e;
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
     * The v4 registration sends name, client type "android", the deviceInfo JSON, version, code
     * and MAC address. It returns the server's reply as a String.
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
                // Only 429 gets special handling; any other HTTP status is rethrown unchanged.
                if (e.getStatusCode() != 429) {
                    throw e;
                } else {
                    // Default back-off if the server gives no Retry-After
                    registerRetryAt = new LocalDateTime().plusMinutes(5);

                    // How long do we need to sleep for?
                    try {
                        // Retry-After is read as whole seconds; "120", for example, sets now plus
                        // two minutes. A non-integer value, such as an HTTP date, throws inside
                        // the try and is swallowed, leaving the default. If several headers match,
                        // the last one wins.
                        for (HeaderProperty header : (List<HeaderProperty>) e.getResponseHeaders()) {
                            if ("Retry-After".equalsIgnoreCase(header.getKey())) {
                                registerRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(header.getValue()));
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // This is thrown from inside a catch clause, so the sibling catch (Exception)
                    // below does not see it. The result is no retry and no session reset.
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

    @Override public boolean reportFaults(String faultsJson) throws Exception {
        throw new Exception("Not available in v" + getXmdsVersion());
    }

    /**
     * Returns the required-files document as a String, with no arguments beyond the two keys.
     */
    @Override public final String requiredFiles() throws Exception {
        SoapObject request = new SoapObject("", "requiredFiles");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=requiredFiles").call("", envelope);
                AppStatus.failureCount = 0;
                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException e) {
                throw e;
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
     * Returns the schedule document as a String; retries and errors follow the shared loop.
     */
    @Override public final String schedule() throws Exception {
        SoapObject request = new SoapObject("", "schedule");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=schedule").call("", envelope);
                AppStatus.failureCount = 0;
                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException e) {
                throw e;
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
     * Sends log XML. Like registerDisplay, it turns a 429 into RateLimitException and records
     * logRetryAt.
     */
    @Override public final boolean submitLog(String logXml) throws Exception {
        SoapObject request = new SoapObject("", "submitLog");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("logXml", logXml);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=submitLog").call("", envelope);
                AppStatus.failureCount = 0;
                return (envelope.getResponse().toString().equals("true"));
            } catch (SoapFault e) {
                throw e;
            } catch (HttpResponseException e) {
                if (e.getStatusCode() != 429) {
                    throw e;
                } else {
                    // Default back-off if the server gives no Retry-After
                    logRetryAt = new LocalDateTime().plusMinutes(5);

                    // How long do we need to sleep for?
                    try {
                        // An integer Retry-After value replaces the default; parse failures are
                        // ignored.
                        for (HeaderProperty header : (List<HeaderProperty>) e.getResponseHeaders()) {
                            if ("Retry-After".equalsIgnoreCase(header.getKey())) {
                                logRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(header.getValue()));
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // The caller should wait until logRetryAt before sending logs again; this
                    // class only records the time.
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
     * Uploads screenshot bytes as a base64-encoded SOAP property.
     */
    @Override public final boolean submitScreenshot(byte[] bytesToUpload) throws Exception {
        SoapObject request = new SoapObject("", "submitScreenshot");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);

        PropertyInfo pi = new PropertyInfo();
        pi.setName("screenShot");
        // BYTE_ARRAY_CLASS marks the property as byte[], so the registered marshal writes it as
        // base64 text.
        pi.setType(MarshalBase64.BYTE_ARRAY_CLASS);
        pi.setValue(bytesToUpload);
        request.addProperty(pi);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        // Registering MarshalBase64 on the envelope lets it serialize the byte[] property. It must
        // happen before call(), or serialization of that property fails.
        new MarshalBase64().register(envelope);

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=submitScreenshot").call("", envelope);
                AppStatus.failureCount = 0;
                return (envelope.getResponse().toString().equals("true"));
            } catch (SoapFault | HttpResponseException e) {
                throw e;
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
     * Sends statistics XML. A 429 sets statsRetryAt and throws RateLimitException, as in
     * submitLog.
     */
    @Override public final boolean submitStats(String statXml) throws Exception {
        SoapObject request = new SoapObject("", "submitStats");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("statXml", statXml);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;

        for (int counter = 0; ; counter++) {
            try {
                new SoapTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=submitStats").call("", envelope);
                AppStatus.failureCount = 0;
                return (envelope.getResponse().toString().equals("true"));
            } catch (SoapFault e) {
                throw e;
            } catch (HttpResponseException e) {
                if (e.getStatusCode() != 429) {
                    throw e;
                } else {
                    // Default back-off if the server gives no Retry-After
                    statsRetryAt = new LocalDateTime().plusMinutes(5);

                    // How long do we need to sleep for?
                    try {
                        for (HeaderProperty header : (List<HeaderProperty>) e.getResponseHeaders()) {
                            if ("Retry-After".equalsIgnoreCase(header.getKey())) {
                                // Seconds from the header, counted from the current local time.
                                statsRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(header.getValue()));
                            }
                        }
                    } catch (Exception ignored) {
                    }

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
     * This number appears in each request's v= query parameter and in the "Not available"
     * messages.
     */
    @Override public int getXmdsVersion() {
        return 4;
    }
}
