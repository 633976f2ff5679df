// Stand-in for kSOAP2's org.ksoap2.serialization.SoapObject (the library is not served here):
// the body element of a request, with one child element per property.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        PropertyInfo property = new PropertyInfo();
        property.setName(name);
        property.setValue(value);
        addProperty(property);
    }

    public void addProperty(PropertyInfo property) {
        properties.add(property);
    }
}
