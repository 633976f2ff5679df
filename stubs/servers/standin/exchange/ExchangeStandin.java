// Stand-in for the ad exchange that the player's ads come from (adspace.exchange.AdspaceExchangeManager),
// for the tests and the README's start command: on 127.0.0.1 it answers the player's VAST requests
// with an ad for each image in a media folder, serves those images, and records the impressions
// and errors the player reports.
package standin.exchange;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import standin.Http;

/**
 * The exchange's address is {url}/vast/device (the player's adspaceExchangeUrl setting):
 * <ul>
 * <li>/vast/device/request/HARDWAREKEY: a VAST document of an InLine ad per image of the media
 * folder (its id and creative id the file name, its type, width and height read from the file,
 * lasting {@link #seconds}), with the headers x-adspace-sov ({@link #shareOfVoice} seconds an
 * hour) and x-adspace-avg-duration. Asked with partner=P, a Wrapper ad instead, whose VAST tag is
 * this request without the partner and which allows the duration {@link #validDuration}, if set.
 * <li>/vast/device/prefetch/HARDWAREKEY: the JSON list of the media files' addresses.
 * <li>/media/NAME: the file (HEAD gives its size and ETag; a Range is honoured).
 * <li>/impression?ad=ID&amp;time=T&amp;duration=S and /error?ad=ID&amp;code=C&amp;time=T: what the
 * player reports, kept in {@link #impressions} and {@link #errors} and appended to
 * impressions.txt and ad-errors.txt in the output folder, if one is given.
 * </ul>
 */
public final class ExchangeStandin implements AutoCloseable {
    private final HttpServer server;
    private final File media;
    private final File output;
    /** How long each ad lasts, in seconds. */
    public volatile int seconds = 10;
    /** The seconds of each hour the player is to give to ads. */
    public volatile int shareOfVoice = 600;
    /** The duration (HH:MM:SS) its wrappers allow the ad they lead to, or null for any. */
    public volatile String validDuration;
    /** The impressions and errors reported: "ad ID, name=value ...". */
    public final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
    public final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    /** Where it says what it did. */
    public Consumer<String> report = System.out::println;

    /** An exchange on the port (0 for a free one) serving the media folder's images, recording into the output folder (or null). */
    public ExchangeStandin(File media, File output, int port) throws IOException {
        this.media = media;
        this.output = output;
        if (output != null) {
            output.mkdirs();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Args: media folder, output folder, optional port. Prints its exchange address and runs until stopped. */
    public static void main(String[] args) throws IOException {
        ExchangeStandin exchange = new ExchangeStandin(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println(exchange.url("/vast/device"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.fields(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/vast/device/request/")) {
                String hardwareKey = path.substring(path.lastIndexOf('/') + 1);
                String vast = query.containsKey("partner") ? wrapper(hardwareKey, query) : inline();
                report.accept("ads asked for by hardware " + hardwareKey + (query.containsKey("partner") ? ", partner " + query.get("partner") : "")
                        + ": " + (vast.split("<Ad ", -1).length - 1) + " ad(s)");
                exchange.getResponseHeaders().add("x-adspace-sov", "" + shareOfVoice);
                exchange.getResponseHeaders().add("x-adspace-avg-duration", "" + seconds);
                send(exchange, 200, "application/xml", vast.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/vast/device/prefetch/")) {
                JsonArray files = new JsonArray();
                for (File image : images()) {
                    files.add(url("/media/" + URLEncoder.encode(image.getName(), StandardCharsets.UTF_8)));
                }
                send(exchange, 200, "application/json", files.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                file(exchange, new File(media, new File(path.substring(7)).getName()));
            } else if (path.equals("/impression") || path.equals("/error")) {
                StringBuilder record = new StringBuilder("ad " + query.remove("ad"));
                for (Map.Entry<String, String> field : query.entrySet()) {
                    record.append(", ").append(field.getKey()).append("=").append(field.getValue());
                }
                (path.equals("/impression") ? impressions : errors).add(record.toString());
                report.accept((path.equals("/impression") ? "impression: " : "error: ") + record);
                if (output != null) {
                    Files.writeString(new File(output, path.equals("/impression") ? "impressions.txt" : "ad-errors.txt").toPath(),
                            record + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The media folder's images, by name. */
    private List<File> images() throws IOException {
        List<File> images = new ArrayList<>();
        File[] files = media.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            if (type(file) != null) {
                images.add(file);
            }
        }
        return images;
    }

    /** The image's type and size: {"image/png", width, height}, or null if it is none. */
    private static Object[] type(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? Collections.emptyIterator() : ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new Object[] {"image/" + reader.getFormatName().toLowerCase(), reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        }
    }

    /** A VAST document of an InLine ad for each image. */
    private String inline() throws IOException {
        StringBuilder vast = new StringBuilder("<VAST version=\"3.0\">");
        for (File image : images()) {
            String id = escape(image.getName());
            String name = URLEncoder.encode(image.getName(), StandardCharsets.UTF_8);
            Object[] type = type(image);
            vast.append("<Ad id=\"").append(id).append("\"><InLine><AdSystem>stand-in exchange</AdSystem><AdTitle>").append(id).append("</AdTitle>")
                    .append("<Error>").append(escape(url("/error?ad=" + name + "&code=[ERRORCODE]&time=[TIMESTAMP]"))).append("</Error>")
                    .append("<Impression>").append(escape(url("/impression?ad=" + name + "&time=[TIMESTAMP]&duration=[DURATION]"))).append("</Impression>")
                    .append("<Creatives><Creative id=\"").append(id).append("\"><Linear><Duration>")
                    .append(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)).append("</Duration><MediaFiles>")
                    .append("<MediaFile delivery=\"progressive\" type=\"").append(type[0]).append("\" width=\"").append(type[1])
                    .append("\" height=\"").append(type[2]).append("\">").append(escape(url("/media/" + name))).append("</MediaFile>")
                    .append("</MediaFiles></Linear></Creative></Creatives></InLine></Ad>");
        }
        return vast.append("</VAST>").toString();
    }

    /** A VAST document of a Wrapper ad for the partner, leading to this exchange's own ads. */
    private String wrapper(String hardwareKey, Map<String, String> query) {
        String tag = url("/vast/device/request/" + hardwareKey + "?ownerKey=" + URLEncoder.encode(query.getOrDefault("ownerKey", ""), StandardCharsets.UTF_8));
        String partner = URLEncoder.encode(query.get("partner"), StandardCharsets.UTF_8);
        return "<VAST version=\"3.0\"><Ad id=\"" + escape("wrapper-" + partner) + "\"><Wrapper><AdSystem>stand-in exchange</AdSystem>"
                + "<VASTAdTagURI>" + escape(tag) + "</VASTAdTagURI>"
                + "<Error>" + escape(url("/error?ad=wrapper-" + partner + "&code=[ERRORCODE]&time=[TIMESTAMP]")) + "</Error>"
                + "<Extensions>" + (validDuration == null ? "" : "<Extension type=\"validDuration\">" + validDuration + "</Extension>")
                + "</Extensions></Wrapper></Ad></VAST>";
    }

    /** Sends a media file: its size and ETag to HEAD, its bytes from the Range's offset, if one is asked, to GET. */
    private void file(HttpExchange exchange, File file) throws IOException, NoSuchAlgorithmException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        Object[] type = type(file);
        exchange.getResponseHeaders().add("ETag", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : (String) type[0]);
            exchange.getResponseHeaders().add("Content-Length", "" + data.length);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = (int) Math.min(data.length, Long.parseLong(range.substring(6, range.indexOf('-'))));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(exchange, 206, type == null ? "application/octet-stream" : (String) type[0], Arrays.copyOfRange(data, from, data.length));
        } else {
            send(exchange, 200, type == null ? "application/octet-stream" : (String) type[0], data);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }


    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
