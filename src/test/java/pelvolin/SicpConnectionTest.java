package pelvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SicpConnectionTest {
    private ServerSocket display;

    @Before
    public void listen() throws Exception {
        // The display's SICP port, as the connection dials it.
        display = new ServerSocket(5000, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void close() throws Exception {
        display.close();
    }

    /** Sends screenOn and lets the display answer with the given frame. */
    private SicpConnection sendScreenOn(byte[] reply) throws Exception {
        Thread displayThread = new Thread(() -> {
            try (Socket peer = display.accept()) {
                InputStream in = peer.getInputStream();
                byte[] frame = new byte[in.read()];
                in.read(frame, 1, frame.length - 1);
                OutputStream out = peer.getOutputStream();
                out.write(reply);
                out.flush();
                Thread.sleep(200);
            } catch (Exception ignored) {
            }
        });
        displayThread.start();
        SicpConnection connection = new SicpConnection();
        connection.send(SicpCommands.getCommand(3));
        connection.responseThread.join(5000);
        displayThread.join(5000);
        connection.socket.close();
        return connection;
    }

    @Test
    public void ackFromTheDisplayIsAcknowledged() throws Exception {
        SicpConnection connection = sendScreenOn(new byte[] { 6, 1, 0, 0, 6, 1 });
        assertTrue(connection.acknowledged);
        assertEquals("06 01 00 00 06 01", connection.lastResponse);
    }

    @Test
    public void nackIsKeptButNotAcknowledged() throws Exception {
        SicpConnection connection = sendScreenOn(new byte[] { 6, 1, 0, 0, 21, 18 });
        assertFalse(connection.acknowledged);
        assertEquals("06 01 00 00 15 12", connection.lastResponse);
    }
}
