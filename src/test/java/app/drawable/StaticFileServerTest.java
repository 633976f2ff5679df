/*
 * Starts StaticFileServer over a temporary folder holding the ten-byte file 12.txt and checks its
 * HTTP answers: the whole file, a partial range, a range starting past the last byte, a missing
 * file and the status path. Each test gets a new folder, port and server, and the server is
 * stopped afterwards.
 */
package app.drawable;

import static org.junit.Assert.assertEquals;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticFileServerTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private StaticFileServer server;
    private int port;

    @Before
    public void start() throws Exception {
        // Binding port 0 and closing the socket at once yields a port number that is free at that
        // moment, for the server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.write("0123456789".getBytes(StandardCharsets.UTF_8), new File(root.getRoot(), "12.txt"));
        server = new StaticFileServer("127.0.0.1", port, root.getRoot());
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns the connection unsent; getResponseCode or getInputStream performs the request.
     */
    private HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesAStoredFileWholeOrByRange() throws Exception {
        HttpURLConnection whole = get("/12.txt", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("0123456789", body(whole));

        // A range running past the end is cut at the last byte
        HttpURLConnection part = get("/12.txt", "bytes=4-100");
        assertEquals(206, part.getResponseCode());
        // The ten bytes run from index 0 to 9, so the requested end of 100 becomes 9 and the body
        // is the six bytes 4 to 9.
        assertEquals("bytes 4-9/10", part.getHeaderField("Content-Range"));
        assertEquals("456789", body(part));

        // Starting at 10, the file's length, the range holds no byte.
        assertEquals(416, get("/12.txt", "bytes=10-").getResponseCode());
        assertEquals(404, get("/13.txt", null).getResponseCode());
        assertEquals("UP", body(get("/status", null)));
    }
}
