// Stand-in for kSOAP2's org.ksoap2.serialization.SoapSerializationEnvelope (the library is not
// served here): writes a SOAP 1.1 request from bodyOut and reads the reply's result or Fault.
package org.ksoap2.serialization;

import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
    public static final int VER11 = 110;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public SoapObject bodyOut;
    /** Set by MarshalBase64.register: byte arrays may be written */
    boolean base64;
    /** The reply's result, or its SoapFault */
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("Only SOAP 1.1 is written, not " + version);
        }
    }

    /**
     * @return the first child of the reply's response element: a String if it is typed xsd:string,
     * otherwise a SoapPrimitive; null if there is none or it is nil
     * @throws SoapFault if the reply was a Fault
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    /** @return the request: bodyOut in a SOAP 1.1 envelope, UTF-8 */
    public byte[] write() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(bytes, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("v", ENV);
        xml.setPrefix("i", XSI);
        xml.setPrefix("d", XSD);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Body");
        xml.startTag(bodyOut.namespace, bodyOut.name);
        for (PropertyInfo property : bodyOut.properties) {
            xml.startTag("", property.name);
            if (property.value == null) {
                xml.attribute(XSI, "nil", "true");
            } else {
                final Object type = property.type != null ? property.type : property.value.getClass();
                if (type == String.class || type == Integer.class) {
                    xml.attribute(XSI, "type", type == String.class ? "d:string" : "d:int");
                    xml.text(property.value.toString());
                } else if (type == byte[].class && base64) {
                    xml.attribute(XSI, "type", "d:base64Binary");
                    xml.text(Base64.encodeToString((byte[]) property.value, Base64.NO_WRAP));
                } else {
                    throw new IllegalArgumentException("Cannot write " + property.name + " of " + type);
                }
            }
            xml.endTag("", property.name);
        }
        xml.endTag(bodyOut.namespace, bodyOut.name);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
        return bytes.toByteArray();
    }

    /** Reads a reply into this envelope. @return whether it is a Fault */
    public boolean parse(InputStream in) throws IOException, XmlPullParserException {
        final XmlPullParser xml = Xml.newPullParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xml.setInput(in, null);
        if (!find(xml, ENV, "Body")) {
            throw new XmlPullParserException("No SOAP Body in the reply");
        }
        xml.nextTag();
        if (ENV.equals(xml.getNamespace()) && "Fault".equals(xml.getName())) {
            bodyIn = new SoapFault(find(xml, "", "faultstring") ? xml.nextText() : null);
            return true;
        }
        bodyIn = null;
        if (xml.getEventType() == XmlPullParser.START_TAG && xml.nextTag() == XmlPullParser.START_TAG) {
            final String type = xml.getAttributeValue(XSI, "type");
            final int colon = type == null ? -1 : type.indexOf(':');
            final boolean string = type != null && type.substring(colon + 1).equals("string")
                    && XSD.equals(xml.getNamespace(colon < 0 ? null : type.substring(0, colon)));
            final boolean nil = "true".equals(xml.getAttributeValue(XSI, "nil"));
            final String text = xml.nextText();
            if (!nil) {
                bodyIn = string ? text : new SoapPrimitive(text);
            }
        }
        return false;
    }

    /** Moves to the next start tag of that name. @return false at the end of the document */
    private static boolean find(XmlPullParser xml, String namespace, String name) throws IOException, XmlPullParserException {
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && name.equals(xml.getName()) && namespace.equals(xml.getNamespace())) {
                return true;
            }
        }
        return false;
    }
}
