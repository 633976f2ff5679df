/*
 * Checks that a ksoap2 HttpTransportSE whose connection is an OkHttpServiceConnection carries a
 * SOAP call over OkHttp and returns the parsed result. A JDK HttpServer on a free loopback port
 * records the posted body and answers with a fixed SOAP 1.1 envelope. The test then checks both
 * directions: the string decoded from the reply and the properties serialised in the request.
 */
package app.zalsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpServiceConnectionTest {

    @Test
    public void soapCallGoesThroughOkHttpAndReturnsTheResult() throws Exception {
        // A one-element array lets the handler lambda hand the body back, since a lambda can
        // capture only effectively final locals.
        final String[] posted = new String[1];
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xmds.php", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            posted[0] = body.toString("UTF-8");
            byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
                    + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>"
                    + "<ns1:scheduleResponse xmlns:ns1=\"urn:xmds\"><ScheduleXml xsi:type=\"xsd:string\">"
                    + "&lt;schedule/&gt;</ScheduleXml></ns1:scheduleResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // The reply's length is known in advance, so it is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/xmds.php?v=5&method=schedule";
            // Wired as SoapTransport wires it, without its client settings
            HttpTransportSE transport = new HttpTransportSE(url) {
                @Override
                public ServiceConnection getServiceConnection() throws IOException {
                    // timeout is the transport's own field, passed on so the connection uses the
                    // same limit.
                    return new OkHttpServiceConnection(new OkHttpClient(), url, timeout);
                }
            };
            // An empty namespace writes the elements unqualified, as the assertion on the posted
            // body expects.
            SoapObject request = new SoapObject("", "schedule");
            request.addProperty("serverKey", "key");
            request.addProperty("hardwareKey", "hw1");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = request;

            transport.call("", envelope);

            assertEquals("<schedule/>", envelope.getResponse());
            assertTrue(posted[0], posted[0].contains("<schedule><serverKey i:type=\"d:string\">key</serverKey>"
                    + "<hardwareKey i:type=\"d:string\">hw1</hardwareKey></schedule>"));
        } finally {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
