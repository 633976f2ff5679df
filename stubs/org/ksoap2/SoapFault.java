// Stand-in for kSOAP2's org.ksoap2.SoapFault (the library is not served here): a Fault in a SOAP reply.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    /** @param faultstring the Fault's faultstring, which becomes the message */
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
