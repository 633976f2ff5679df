package app.zalsanex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings.ErrorReporter;
import app.settings.Settings2;

/**
 * A CMS on 127.0.0.1 for tests. SOAP calls ({url}?v=N&method=M) get the reply set for M; other
 * requests get the reply set for their path. Every request is kept as "path?query\nbody".
 */
public final class FakeCms implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Reply> replies = Collections.synchronizedMap(new HashMap<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static final class Reply {
        int status;
        String contentType;
        byte[] body;
        Map<String, String> headers = new HashMap<>();
    }

    public FakeCms() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the app's settings at this CMS (path /cms, key "key", hardware key "hw1") and loads them. */
    public void useAsCms(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("serverAddress", url("/cms")).putString("serverKey", "key").putString("hardwareKey", "hw1").commit();
        Settings2.loadSettings(prefs, context, true);
    }

    /** The SOAP method called at this path answers text typed xsd:string (other paths keep theirs). */
    public void soapStringAt(String path, String method, String text) {
        soapString(path + " " + method, text);
    }

    /** The SOAP method answers text typed xsd:string. */
    public void soapString(String method, String text) {
        soap(method, "<r xsi:type=\"xsd:string\">" + escape(text) + "</r>");
    }

    /** The SOAP method answers bytes as untyped Base64 text. */
    public void soapBytes(String method, byte[] data) {
        soap(method, "<r>" + Base64.getEncoder().encodeToString(data) + "</r>");
    }

    /** The SOAP method answers a Fault (HTTP 500). */
    public void soapFault(String method, String faultString) {
        set(method, 500, "text/xml", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Sender</faultcode><faultstring>"
                + escape(faultString) + "</faultstring></SOAP-ENV:Fault>"));
    }

    private void soap(String key, String result) {
        String method = key.substring(key.indexOf(' ') + 1);
        set(key, 200, "text/xml", envelope("<ns1:" + method + "Response xmlns:ns1=\"urn:xmds\">" + result
                + "</ns1:" + method + "Response>"));
    }

    /** The method or path answers with this status, type and body. */
    public void set(String key, int status, String contentType, String body, String... headers) {
        Reply reply = new Reply();
        reply.status = status;
        reply.contentType = contentType;
        reply.body = body.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            reply.headers.put(headers[i], headers[i + 1]);
        }
        replies.put(key, reply);
    }

    /** The requests made for a SOAP method or a path. */
    public List<String> requestsFor(String key) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(key + "\n") || request.contains("method=" + key + "\n")
                        || request.startsWith(key + "?")) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /** The text of a property in a request, unescaped. */
    public static String property(String request, String name) {
        int start = request.indexOf('>', request.indexOf("<" + name + " ")) + 1;
        String text = request.substring(start, request.indexOf("</" + name + ">", start));
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query) + "\n" + body.toString("UTF-8"));

        String key = path;
        if (query != null && query.contains("method=")) {
            key = query.substring(query.indexOf("method=") + 7);
        } else if ("what".equals(query)) {
            key = "what";
        }
        Reply reply = replies.containsKey(path + " " + key) ? replies.get(path + " " + key) : replies.get(key);
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Stops the CMS once the app's queues are empty, so that no task of one test runs into the next. */
    // A task on one queue may queue another on the next, so all are checked at once
    private static boolean busy() {
        for (ThreadPoolExecutor queue : new ThreadPoolExecutor[] {ErrorReporter.instance.executor,
                ErrorReporter.instance.backgroundExecutor, ErrorReporter.instance.mainExecutor}) {
            if (queue.getActiveCount() > 0 || !queue.getQueue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Stops the CMS once the app's queues stay empty, so that no task of one test runs into the next. */
    @Override
    public void close() {
        long until = System.currentTimeMillis() + 10000;
        int idle = 0;
        while (idle < 3 && System.currentTimeMillis() < until) {
            idle = busy() ? 0 : idle + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        server.stop(0);
    }
}
