/*
 * Adds the fault-reporting call on top of XmdsV5 and reports version 6. reportFaults posts the
 * faults text and returns true only for a reply of exactly true. It uses the same policy of one
 * retry after a transient failure.
 */
package app.zalsanex;

import app.settings.AppStatus;
import app.settings.AppSettings;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

/**
 * Protocol 6 client. It adds reportFaults and inherits every other call.
 */
public class SoapClientV6 extends XmdsV5 {

    public SoapClientV6(String serverUrl, String serverKey) {
        super(serverUrl, serverKey);
    }

    /**
     * Unlike the version 3 calls, the body has no version property. The URL reads getXmdsVersion
     * at call time, so an overriding subclass changes the v value sent.
     */
    @Override
    public final boolean reportFaults(String faultsJson) {
        try {
            int count = 0;
            SoapObject object = new SoapObject("", "reportFaults");
            object.addProperty("serverKey", serverKey);
            object.addProperty("hardwareKey", AppSettings.hardwareKey);
            object.addProperty("fault", faultsJson);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = object;
            while (true) {
                try {
                    new SoapTransport(this.serverUrl + "?v=" + getXmdsVersion() + "&method=reportFaults").call("", envelope);
                    AppStatus.failureCount = 0;
                    return envelope.getResponse().toString().equals("true");
                } catch (SoapFault fault) {
                    throw fault;
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception exception) {
                    // As elsewhere: one retry after 500 ms, and a second transient failure resets
                    // the session before it is rethrown.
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
     * Left non-final so SoapClientV7 can override it, which changes the URL that reportFaults
     * builds.
     */
    @Override
    public int getXmdsVersion() {
        return 6;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
