// Stand-in for kSOAP2's org.ksoap2.serialization.PropertyInfo (the library is not served here):
// one named, optionally typed value of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    /** The value's class as it is written; null: the class of the value */
    Object type;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
