// Stand-in for the CMS (a server that commands displays, so it is not rebuilt), for the tests and
// the README's start command: on 127.0.0.1 it answers the player's SOAP calls from a content
// folder and writes what the player sends into an output folder.
package standin.cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings.TaskDispatcher;
import app.settings.AppSettings;

/**
 * A CMS on 127.0.0.1. SOAP calls ({url}?v=N&method=M, SOAP 1.1) get the reply a caller set for M,
 * else one computed from the content folder: its schedule.xml, its layouts N.xlf and the media
 * they name, widgets' data N.json and the files of its dependencies/ folder. Other requests get
 * the reply set for their path, else: ?what the protocol version, /files/NAME a content file
 * (Range honoured), /clock the time. Without a content folder only the replies set answer. Every
 * request is kept as "path?query\nbody"; what the player reports lands in the output folder, if
 * one is given.
 */
public final class CmsStandin implements AutoCloseable {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /** Minutes the player keeps a widget's data before it asks for it again. */
    private static final int WIDGET_DATA_MINUTES = 5;
    /** Per SOAP method: the property it reports and the output file it is appended to. */
    private static final String[][] REPORTS = {{"notifyStatus", "status", "status.json"},
            {"submitLog", "logXml", "logs.xml"}, {"submitStats", "statXml", "stats.xml"},
            {"mediaInventory", "mediaInventory", "inventory.xml"}, {"reportFaults", "fault", "faults.json"}};

    private final HttpServer server;
    private final File content;
    private final File output;
    private int screenshots;
    private final Map<String, Reply> replies = Collections.synchronizedMap(new HashMap<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The push-message server its registration answer names, if any (xmrNetworkAddress). */
    public volatile String xmrNetworkAddress;
    /** The commands its registration answer gives the display: code, command line. */
    public final Map<String, String> commands = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final class Reply {
        int status;
        String contentType;
        byte[] body;
        Map<String, String> headers = new HashMap<>();
    }

    /** A CMS that answers only the replies set (as the tests use it). */
    public CmsStandin() throws IOException {
        this(null, null, 0);
    }

    /** A CMS serving the content folder and writing reports to the output folder; port 0 for a free one. */
    public CmsStandin(File content, File output, int port) throws IOException {
        this.content = content;
        this.output = output;
        if (output != null) {
            output.mkdirs();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Args: content folder, output folder, optional port. Prints the CMS address and runs until stopped. */
    public static void main(String[] args) throws IOException {
        CmsStandin cms = new CmsStandin(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println(cms.url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the app's settings at this CMS (path /cms, key "key", hardware key "hw1") and loads them. */
    public void useAsCms(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("serverAddress", url("/cms")).putString("serverKey", "key").putString("hardwareKey", "hw1").commit();
        AppSettings.loadSettings(prefs, context, true);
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
        set(method, 500, "text/xml", fault(faultString));
    }

    private void soap(String key, String result) {
        set(key, 200, "text/xml", soapResponse(key.substring(key.indexOf(' ') + 1), result));
    }

    /** The method or path answers with this status, type and body. */
    public void set(String key, int status, String contentType, String body, String... headers) {
        replies.put(key, reply(status, contentType, body.getBytes(StandardCharsets.UTF_8), headers));
    }

    private static Reply reply(int status, String contentType, byte[] body, String... headers) {
        Reply reply = new Reply();
        reply.status = status;
        reply.contentType = contentType;
        reply.body = body;
        for (int i = 0; i + 1 < headers.length; i += 2) {
            reply.headers.put(headers[i], headers[i + 1]);
        }
        return reply;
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
                + " xmlns:SOAP-ENV=\"" + ENV + "\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String soapResponse(String method, String result) {
        return envelope("<ns1:" + method + "Response xmlns:ns1=\"urn:xmds\">" + result + "</ns1:" + method + "Response>");
    }

    private static String fault(String faultString) {
        return envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Sender</faultcode><faultstring>"
                + escape(faultString) + "</faultstring></SOAP-ENV:Fault>");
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

        boolean soap = query != null && query.contains("method=");
        String key = path;
        if (soap) {
            key = query.substring(query.indexOf("method=") + 7);
        } else if ("what".equals(query)) {
            key = "what";
        }
        Reply reply = replies.containsKey(path + " " + key) ? replies.get(path + " " + key) : replies.get(key);
        if (soap && (output != null || reply == null && content != null)) {
            try {
                Map<String, String> call = properties(body.toByteArray());
                report(key, call);
                if (reply == null && content != null) {
                    reply = answer(key, query, call);
                }
            } catch (Exception e) {
                if (reply == null) {
                    reply = reply(500, "text/xml", fault(e.toString()).getBytes(StandardCharsets.UTF_8));
                }
            }
        } else if (reply == null && content != null) {
            reply = answer(key, exchange.getRequestHeaders().getFirst("Range"));
        }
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

    /** The properties of a SOAP request, by name. */
    private static Map<String, String> properties(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node call = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild();
        while (!(call instanceof Element)) {
            call = call.getNextSibling();
        }
        Map<String, String> properties = new LinkedHashMap<>();
        for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                properties.put(node.getLocalName(), node.getTextContent());
            }
        }
        return properties;
    }

    /** Writes what the call reports into the output folder. */
    private synchronized void report(String method, Map<String, String> call) throws IOException {
        if (output == null) {
            return;
        }
        if (method.equals("submitScreenshot")) {
            byte[] image = Base64.getMimeDecoder().decode(call.get("screenShot"));
            String type = image.length > 0 && image[0] == (byte) 0x89 ? ".png" : ".jpg";
            Files.write(new File(output, "screenshot-" + (++screenshots) + type).toPath(), image);
        } else if (method.equals("registerDisplay")) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> property : call.entrySet()) {
                if (!property.getKey().equals("serverKey")) {
                    text.append(property.getKey()).append(": ").append(property.getValue()).append("\n");
                }
            }
            append("registrations.txt", text.append("\n").toString());
        }
        for (String[] report : REPORTS) {
            if (report[0].equals(method)) {
                append(report[2], call.get(report[1]) + "\n");
            }
        }
    }

    private void append(String name, String text) throws IOException {
        Files.write(new File(output, name).toPath(), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The answer to a SOAP call, from the content folder. */
    private Reply answer(String method, String query, Map<String, String> call) throws Exception {
        String result;
        switch (method) {
            case "registerDisplay":
                result = query.contains("v=3&") ? "Display is active and ready to start." : display();
                break;
            case "requiredFiles":
                result = requiredFiles();
                break;
            case "schedule":
                result = read("schedule.xml");
                break;
            case "getResource":
                result = resource(call.get("layoutId"), call.get("regionId"), call.get("mediaId"));
                break;
            case "getData":
                result = read(call.get("widgetId") + ".json");
                break;
            case "getFile":
            case "getDependency":
                String name = call.containsKey("fileId") ? call.get("fileId") : call.containsKey("filePath") ? call.get("filePath") : call.get("id");
                String size = call.containsKey("chunkSize") ? call.get("chunkSize") : call.get("chuckSize");
                byte[] data = Files.readAllBytes((method.equals("getDependency") ? new File(content, "dependencies/" + name) : file(name)).toPath());
                int from = (int) Math.min(data.length, Long.parseLong(call.get("chunkOffset")));
                int to = (int) Math.min(data.length, from + Long.parseLong(size));
                byte[] chunk = Arrays.copyOfRange(data, from, to);
                return reply(200, "text/xml", soapResponse(method, "<r>" + Base64.getEncoder().encodeToString(chunk) + "</r>").getBytes(StandardCharsets.UTF_8));
            case "mediaInventory":
            case "notifyStatus":
            case "submitLog":
            case "submitStats":
            case "submitScreenshot":
            case "reportFaults":
                result = "true";
                break;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
        return reply(200, "text/xml", soapResponse(method, "<r xsi:type=\"xsd:string\">" + escape(result) + "</r>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The answer to a plain request: the protocol version to ?what, the time at /clock, a content
     * file at /files/NAME (from the Range's offset, if one is asked).
     */
    private Reply answer(String key, String range) throws IOException {
        if (key.equals("what")) {
            return reply(200, "text/plain", "7".getBytes(StandardCharsets.UTF_8));
        } else if (key.equals("/clock")) {
            return reply(200, "text/plain", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()).getBytes(StandardCharsets.UTF_8));
        }
        if (!key.startsWith("/files/")) {
            return null;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file(key.substring(7)).toPath());
        } catch (FileNotFoundException e) {
            return null;
        }
        if (range == null || !range.startsWith("bytes=")) {
            return reply(200, "application/octet-stream", data);
        }
        int from = (int) Math.min(data.length, Long.parseLong(range.substring(6, range.indexOf('-'))));
        return reply(206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length),
                "Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
    }

    /** The registration answer: READY, a few settings (the push-message server and commands set), and the hashes of the required files and schedule answers. */
    private String display() throws Exception {
        return "<display code=\"READY\" message=\"Display is ready\" checkRf=\"" + crc32(requiredFiles())
                + "\" checkSchedule=\"" + crc32(read("schedule.xml")) + "\">"
                + "<collectInterval>60</collectInterval><logLevel>audit</logLevel>"
                + "<statsEnabled type=\"checkbox\">1</statsEnabled>"
                + "<sendCurrentLayoutAsStatusUpdate type=\"checkbox\">1</sendCurrentLayoutAsStatusUpdate>"
                + "<screenShotRequested type=\"checkbox\">1</screenShotRequested>"
                + (xmrNetworkAddress == null ? "" : "<xmrNetworkAddress>" + escape(xmrNetworkAddress) + "</xmrNetworkAddress>")
                + commands() + "</display>";
    }

    /** The commands as the registration answer lists them: an element a code, with its command line. */
    private String commands() {
        if (commands.isEmpty()) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<commands>");
        synchronized (commands) {
            for (Map.Entry<String, String> command : commands.entrySet()) {
                xml.append("<").append(command.getKey()).append("><commandString>").append(escape(command.getValue()))
                        .append("</commandString><validationString></validationString></").append(command.getKey()).append(">");
            }
        }
        return xml.append("</commands>").toString();
    }

    /**
     * The content folder's files but schedule.xml with their sizes and MD5s: layouts N.xlf by SOAP
     * (with the code their root element gives), the others over HTTP from /files/, but N.json, the
     * data of widget N, by getData; a resource for each media rendered as html; and the files of
     * the dependencies/ folder by getDependency.
     */
    private String requiredFiles() throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        File[] files = content.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (name.equals("schedule.xml")) {
                continue;
            }
            if (name.matches("\\d+\\.json")) {
                xml.append("<file type=\"widget\" id=\"").append(name, 0, name.length() - 5)
                        .append("\" updateInterval=\"").append(WIDGET_DATA_MINUTES).append("\"/>");
                continue;
            }
            String sums = sums(file);
            if (!name.endsWith(".xlf")) {
                xml.append("<file type=\"media\" id=\"").append(escape(name)).append("\" path=\"").append(escape(url("/files/" + name)))
                        .append("\" saveAs=\"").append(escape(name)).append("\" download=\"http").append(sums);
                continue;
            }
            String layout = name.substring(0, name.length() - 4);
            Document xlf = xlf(layout);
            String code = xlf.getDocumentElement().getAttribute("code");
            xml.append("<file type=\"layout\" id=\"").append(layout).append(code.isEmpty() ? "" : "\" code=\"" + escape(code))
                    .append("\" path=\"").append(layout).append(sums);
            NodeList media = xlf.getElementsByTagName("media");
            for (int i = 0; i < media.getLength(); i++) {
                Element element = (Element) media.item(i);
                if (element.getAttribute("render").equals("html")) {
                    xml.append("<file type=\"resource\" id=\"").append(escape(element.getAttribute("id")))
                            .append("\" layoutid=\"").append(layout)
                            .append("\" regionid=\"").append(escape(((Element) element.getParentNode()).getAttribute("id")))
                            .append("\" mediaid=\"").append(escape(element.getAttribute("id")))
                            .append("\" updated=\"").append(file.lastModified() / 1000).append("\"/>");
                }
            }
        }
        File[] dependencies = new File(content, "dependencies").listFiles(File::isFile);
        if (dependencies != null) {
            Arrays.sort(dependencies);
            for (File file : dependencies) {
                String name = escape(file.getName());
                xml.append("<file type=\"dependency\" fileType=\"asset\" id=\"").append(name).append("\" path=\"").append(name).append(sums(file));
            }
        }
        return xml.append("</files>").toString();
    }

    /** The end of a file's entry: its MD5 and size. */
    private static String sums(File file) throws Exception {
        return "\" md5=\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
                + "\" size=\"" + file.length() + "\"/>";
    }

    /** A widget's page: the text in its layout's <raw><text>, with its duration. */
    private String resource(String layout, String region, String mediaId) throws Exception {
        NodeList media = xlf(layout).getElementsByTagName("media");
        for (int i = 0; i < media.getLength(); i++) {
            Element element = (Element) media.item(i);
            if (element.getAttribute("id").equals(mediaId) && ((Element) element.getParentNode()).getAttribute("id").equals(region)) {
                Node text = element.getElementsByTagName("text").item(0);
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><!-- DURATION=" + element.getAttribute("duration")
                        + " --></head><body style=\"margin:0\">" + (text == null ? "" : text.getTextContent()) + "</body></html>";
            }
        }
        throw new FileNotFoundException("No media " + mediaId + " in region " + region + " of layout " + layout);
    }

    private Document xlf(String layout) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file(layout + ".xlf"));
    }

    /** A file of the content folder by name; a layout's also by its number. */
    private File file(String name) throws FileNotFoundException {
        for (File file : content.listFiles(File::isFile)) {
            if (file.getName().equals(name) || file.getName().equals(name + ".xlf")) {
                return file;
            }
        }
        throw new FileNotFoundException("No file " + name + " in " + content);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The hash the player computes of an answer (CachedFile.crc32Of). */
    private static String crc32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue() + "";
    }

    /** Stops the CMS once the app's queues are empty, so that no task of one test runs into the next. */
    // A task on one queue may queue another on the next, so all are checked at once
    private static boolean busy() {
        for (ThreadPoolExecutor queue : new ThreadPoolExecutor[] {TaskDispatcher.instance.executor,
                TaskDispatcher.instance.backgroundExecutor, TaskDispatcher.instance.mainExecutor}) {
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
