// Stand-in for the licence server that the player's licence check (app.settings.LicenceChecker)
// asks, for the tests and the README's start command: on 127.0.0.1 it reads each check and
// always refuses it, so that no display is licensed through it.
package standin.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.Http;

/**
 * A check is a POST of the form fields licenceCode, hardwareKey and version; every check is
 * answered 403 with the reason, and kept as "licence code, hardware key, version".
 */
public final class LicenceStandin implements AutoCloseable {
    private final HttpServer server;
    public final List<String> checks = Collections.synchronizedList(new ArrayList<>());
    /** Where it says what it did. */
    public Consumer<String> report = System.out::println;

    /** A licence server on the port, or on a free one for port 0. */
    public LicenceStandin(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Args: optional port. Prints its address (for the licenceServer setting) and runs until stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println(new LicenceStandin(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    /** The address the check posts to (the player's licenceServer setting). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = Http.fields(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String check = form.get("licenceCode") + ", " + form.get("hardwareKey") + ", " + form.get("version");
        checks.add(check);
        String reason = form.containsKey("licenceCode") ? "No licence for this display" : "No licence code";
        report.accept("refused the check of licence code " + form.get("licenceCode") + " for hardware " + form.get("hardwareKey") + ": " + reason);
        byte[] body = reason.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
