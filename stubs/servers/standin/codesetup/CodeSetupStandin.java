// Stand-in for the code-setup service that the player's code setup (CmsConnectCodeActivity) asks,
// for the README's start command: on 127.0.0.1 it hands out a code and, once the code is claimed
// for a CMS, answers the player's poll with that CMS's address and key.
package standin.codesetup;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.Http;

/**
 * POST /generateCode (form: hardwareId, type, version) hands out a user code and a device code.
 * A code is claimed by a file named after the user code in the folder, holding the CMS address and
 * key on two lines (claim() writes one), or by every code being claimed for the CMS set with
 * claimAll(). GET /getDetails?user_code=U&device_code=D answers {} until U is claimed, then
 * {"cmsAddress", "cmsKey"} once; an unknown pair gets 404 and a "message".
 */
public final class CodeSetupStandin implements AutoCloseable {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final File folder;
    /** The device code of each user code handed out and not yet answered with a CMS. */
    private final Map<String, String> codes = new HashMap<>();
    private volatile String[] claimAll;
    /** Where it says what it did. */
    public Consumer<String> report = System.out::println;

    /** A service on the port (0 for a free one), reading the claims in the folder. */
    public CodeSetupStandin(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Args: claims folder, optional port, optional CMS address and key claiming every code. Prints its address. */
    public static void main(String[] args) throws IOException {
        CodeSetupStandin service = new CodeSetupStandin(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        if (args.length > 3) {
            service.claimAll(args[2], args[3]);
        }
        System.out.println(service.url());
    }

    /** The address the player asks (its codeSetupAddress setting). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Claims the user code for the CMS, as its user does by typing the code into the CMS. */
    public void claim(String userCode, String cmsAddress, String cmsKey) throws IOException {
        Files.writeString(new File(folder, userCode).toPath(), cmsAddress + "\n" + cmsKey + "\n");
    }

    /** Claims every code handed out for the CMS. */
    public void claimAll(String cmsAddress, String cmsKey) {
        claimAll = new String[] {cmsAddress, cmsKey};
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.fields(exchange.getRequestURI().getRawQuery());
        JsonObject answer = new JsonObject();
        int status = 200;
        synchronized (codes) {
            if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/generateCode")) {
                Map<String, String> form;
                try (InputStream in = exchange.getRequestBody()) {
                    form = Http.fields(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                StringBuilder userCode = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    userCode.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
                }
                byte[] deviceCode = new byte[16];
                RANDOM.nextBytes(deviceCode);
                codes.put(userCode.toString(), HexFormat.of().formatHex(deviceCode));
                answer.addProperty("user_code", userCode.toString());
                answer.addProperty("device_code", codes.get(userCode.toString()));
                report.accept("code " + userCode + " handed out to the " + form.get("type") + " player of hardware key " + form.get("hardwareId"));
            } else if (exchange.getRequestURI().getPath().equals("/getDetails")) {
                String userCode = query.getOrDefault("user_code", "");
                File claim = new File(folder, userCode.replaceAll("[^A-Z0-9]", ""));
                if (userCode.isEmpty() || !query.getOrDefault("device_code", "").equals(codes.get(userCode))) {
                    status = 404;
                    answer.addProperty("message", "Unknown code");
                } else if (claim.isFile() || claimAll != null) {
                    List<String> cms = claim.isFile() ? Files.readAllLines(claim.toPath()) : List.of(claimAll);
                    answer.addProperty("cmsAddress", cms.get(0).trim());
                    answer.addProperty("cmsKey", cms.get(1).trim());
                    codes.remove(userCode);
                    claim.delete();
                    report.accept("code " + userCode + " claimed: sent CMS " + cms.get(0).trim());
                }
            } else {
                status = 404;
                answer.addProperty("message", "Not found");
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }


    @Override
    public void close() {
        server.stop(0);
    }
}
