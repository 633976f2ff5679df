/*
 * Sends version 3 requests to a SOAP 1.1 endpoint. Each server operation posts to serverUrl with
 * v=3 and the operation name in the query string. Each call that contacts the server builds its
 * body from serverKey, AppSettings.hardwareKey, a version value of 3 and its own arguments, then
 * returns the reply as text, as a check for the exact text true, or as base64-decoded bytes. A
 * success sets AppStatus.failureCount to 0, and an HTTP error is rethrown at once. The exception
 * is a 429 on registration, log or stats calls, which stores a retry time and throws
 * RateLimitException. Any other failure is retried once after 500 ms; a second failure calls
 * AppStatus.resetSession before rethrowing.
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
 * Protocol 3 client. getWidgetData, getFileChunk, notifyStatus, reportFaults and submitScreenshot
 * throw a checked Exception immediately, without contacting the server. Callers get that exception
 * instead of a result.
 */
public final class SoapClientV3 extends XmdsBase {

    public SoapClientV3(String serverUrl, String serverKey) {
        super(serverUrl, serverKey);
    }

    @Override
    public final String getWidgetData(int id) {
        // sneakyThrow lets this checked Exception leave a method that declares none. The leading
        // throw tells the compiler the method ends here, so no dummy return value is needed.
        throw sneakyThrow(new Exception("Not available in v3"));
    }

    @Override
    public final byte[] getFileChunk(String fileType, String id, long offset, long chunkSize) {
        throw sneakyThrow(new Exception("Not available in v3"));
    }

    /**
     * Sends the file path, type, offset and size, and returns the bytes decoded from the base64
     * text the server answers with. Faults, HTTP errors and a second transient failure all reach
     * the caller unchecked through sneakyThrow.
     */
    @Override
    public final byte[] getFile(String file, String type, long offset, long size) {
        try {
            // count lives outside the loop, so it tallies the transient failures of this one call
            // only and starts again at 0 on the next call.
            int count = 0;
            SoapObject soapObject = new SoapObject("", "getFile");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            soapObject.addProperty("filePath", file);
            soapObject.addProperty("fileType", type);
            // The offset and size travel as decimal text, so an offset of 1048576 is sent as the
            // string 1048576.
            soapObject.addProperty("chunkOffset", "" + offset);
            soapObject.addProperty("chuckSize", "" + size);
            // The envelope is built once and reused by the retry, so the second attempt resends
            // exactly the same body.
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    // A new SoapTransport is created for every attempt, and the query string names
                    // the same operation as the SOAP body.
                    new SoapTransport(this.serverUrl + "?v=3&method=getFile").call("", soapSerializationEnvelope);
                    // The counter is cleared as soon as the call returns, before the reply is
                    // read. A reply that then fails to cast or decode still counts as a transient
                    // failure and is retried.
                    AppStatus.failureCount = 0;
                    // The reply must be a SoapPrimitive whose value is base64 text; it is decoded
                    // with Base64.DEFAULT.
                    return Base64.decode((String) ((SoapPrimitive) soapSerializationEnvelope.getResponse()).getValue(), Base64.DEFAULT);
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException exception) {
                    throw exception;
                } catch (Exception e) {
                    // Worked through: the first attempt throws an IOException, so count becomes 1,
                    // which is below 2, and the thread sleeps 500 ms and loops. A second failure
                    // makes count 2, the session is reset and that second exception is thrown. No
                    // more than two attempts are made.
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    // An InterruptedException from this sleep is raised inside a catch clause, so
                    // it skips the retry logic and goes straight to the outer Throwable handler.
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            // Checked or not, every throwable leaves here unchanged, because sneakyThrow hides it
            // from the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same request and retry shape as getFile. layoutId is turned into text, while regionId and
     * mediaId are passed as given. The reply is cast to String, so a reply of another type throws
     * inside the loop and is handled as a transient failure.
     */
    @Override
    public final String getResource(int layoutId, String regionId, String mediaId) {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "getResource");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            soapObject.addProperty("layoutId", "" + layoutId);
            soapObject.addProperty("regionId", regionId);
            soapObject.addProperty("mediaId", mediaId);
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=3&method=getResource").call("", soapSerializationEnvelope);
                    AppStatus.failureCount = 0;
                    return (String) soapSerializationEnvelope.getResponse();
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception e) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Posts to the operation named mediaInventory. The result is true only when the reply's text
     * is exactly true, so a reply of false, TRUE or 1 gives false rather than an exception.
     */
    @Override
    public final boolean reportMediaInventory(String mediaInventory) {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "mediaInventory");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            soapObject.addProperty("mediaInventory", mediaInventory);
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=3&method=mediaInventory").call("", soapSerializationEnvelope);
                    AppStatus.failureCount = 0;
                    return soapSerializationEnvelope.getResponse().toString().equals("true");
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception e) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean notifyStatus(String statusJson) {
        throw sneakyThrow(new Exception("Not available in v3"));
    }

    /**
     * Only serverKey, hardwareKey, version and AppSettings.displayName go into the body. None of
     * the six parameters is sent in this version.
     */
    @Override
    public final String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "registerDisplay");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            soapObject.addProperty("displayName", AppSettings.displayName);
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=3&method=registerDisplay").call("", soapSerializationEnvelope);
                    AppStatus.failureCount = 0;
                    return (String) soapSerializationEnvelope.getResponse();
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpException) {
                    // registerRetryAt is the static field that SoapClientV7 writes as
                    // XmdsBase.registerRetryAt, so both clients share one value. Only status 429
                    // gets this handling; every other HTTP status is rethrown unchanged.
                    if (httpException.getStatusCode() == 429) {
                        // This five-minute default is kept when the headers cannot be read, are absent, or
                        // hold a Retry-After that is not a whole number.
                        registerRetryAt = new LocalDateTime().plusMinutes(5);
                        try {
                            // Every header is scanned, and if several Retry-After headers parse,
                            // the last one wins. For example, Retry-After 120 gives the current
                            // local time plus 120 seconds. A value that fails to parse jumps to
                            // the catch, so later headers are not examined.
                            for (HeaderProperty property : (List<HeaderProperty>) httpException.getResponseHeaders()) {
                                if ("Retry-After".equalsIgnoreCase(property.getKey())) {
                                    registerRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(property.getValue()));
                                }
                            }
                        } catch (Exception exception) {
                            // Keep the default delay when the headers can't be read.
                        }
                        // This throw happens inside a catch clause, so the sibling catch for
                        // Exception never sees it. It goes straight to the outer handler without a
                        // retry or a session reset.
                        throw new RateLimitException();
                    }
                    throw httpException;
                } catch (Exception e) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean reportFaults(String faultsJson) {
        throw sneakyThrow(new Exception("Not available in v3"));
    }

    /**
     * The body carries only the credentials and the version, and the reply is returned as text.
     */
    @Override
    public final String requiredFiles() {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "requiredFiles");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=3&method=requiredFiles").call("", soapSerializationEnvelope);
                    AppStatus.failureCount = 0;
                    return (String) soapSerializationEnvelope.getResponse();
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception e) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Identical to requiredFiles except for the operation name in the body and the query string.
     */
    @Override
    public final String schedule() {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "schedule");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=3&method=schedule").call("", soapSerializationEnvelope);
                    AppStatus.failureCount = 0;
                    return (String) soapSerializationEnvelope.getResponse();
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception e) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Follows the same 429 header rules as registerDisplay but stores the time in logRetryAt.
     * Otherwise it returns true only for a reply whose text is exactly true.
     */
    @Override
    public final boolean submitLog(String logXml) {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "submitLog");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            soapObject.addProperty("logXml", logXml);
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=3&method=submitLog").call("", soapSerializationEnvelope);
                    AppStatus.failureCount = 0;
                    return soapSerializationEnvelope.getResponse().toString().equals("true");
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpException) {
                    if (httpException.getStatusCode() == 429) {
                        logRetryAt = new LocalDateTime().plusMinutes(5);
                        try {
                            for (HeaderProperty property : (List<HeaderProperty>) httpException.getResponseHeaders()) {
                                if ("Retry-After".equalsIgnoreCase(property.getKey())) {
                                    // A Retry-After that parseInt rejects leaves the five-minute default.
                                    logRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(property.getValue()));
                                }
                            }
                        } catch (Exception exception) {
                            // Keep the default delay when the headers can't be read.
                        }
                        // As in registerDisplay, this escapes the retry logic and goes directly to
                        // the outer handler.
                        throw new RateLimitException();
                    }
                    throw httpException;
                } catch (Exception e) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Throws before snapshot is read, so a null array fails with the same exception as any other.
     */
    @Override
    public final boolean submitScreenshot(byte[] snapshot) {
        throw sneakyThrow(new Exception("Not available in v3"));
    }

    /**
     * On a 429 this stores the retry time in statsRetryAt, using the same header scan as
     * submitLog. The log and stats fields are separate, so one limit does not hold back the other
     * call.
     */
    @Override
    public final boolean submitStats(String statXml) {
        try {
            int count = 0;
            SoapObject soapObject = new SoapObject("", "submitStats");
            soapObject.addProperty("serverKey", serverKey);
            soapObject.addProperty("hardwareKey", AppSettings.hardwareKey);
            soapObject.addProperty("version", 3);
            soapObject.addProperty("statXml", statXml);
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapSerializationEnvelope.bodyOut = soapObject;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=3&method=submitStats").call("", soapSerializationEnvelope);
                    AppStatus.failureCount = 0;
                    return soapSerializationEnvelope.getResponse().toString().equals("true");
                } catch (SoapFault soapFault) {
                    throw soapFault;
                } catch (HttpResponseException httpException) {
                    if (httpException.getStatusCode() == 429) {
                        statsRetryAt = new LocalDateTime().plusMinutes(5);
                        try {
                            for (HeaderProperty property : (List<HeaderProperty>) httpException.getResponseHeaders()) {
                                if ("Retry-After".equalsIgnoreCase(property.getKey())) {
                                    // A non-numeric Retry-After leaves the five-minute default in
                                    // statsRetryAt.
                                    statsRetryAt = new LocalDateTime().plusSeconds(Integer.parseInt(property.getValue()));
                                }
                            }
                        } catch (Exception exception) {
                            // Keep the default delay when the headers can't be read.
                        }
                        throw new RateLimitException();
                    }
                    throw httpException;
                } catch (Exception e) {
                    int retryInterval = 500;
                    count++;
                    if (count >= 2) {
                        AppStatus.resetSession();
                        throw e;
                    }
                    Thread.sleep(retryInterval);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final int getXmdsVersion() {
        // Every URL in this class hard-codes v=3 instead of reading this value.
        return 3;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the compiler accepts the throw.
        // The cast is erased at runtime, so the original throwable, checked or not, propagates
        // unchanged.
        throw (T) thrown;
    }
}
