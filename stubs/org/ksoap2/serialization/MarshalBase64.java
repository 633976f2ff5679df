// Stand-in for kSOAP2's org.ksoap2.serialization.MarshalBase64 (the library is not served here):
// lets an envelope write byte arrays, as base64.
package org.ksoap2.serialization;

public class MarshalBase64 {
    public static final Class<?> BYTE_ARRAY_CLASS = byte[].class;

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
