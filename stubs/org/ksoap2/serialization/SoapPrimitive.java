// Stand-in for kSOAP2's org.ksoap2.serialization.SoapPrimitive (the library is not served here):
// the text of a reply value that is not typed xsd:string.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    /** @return the text, a String */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
