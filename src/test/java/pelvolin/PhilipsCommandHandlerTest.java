package pelvolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import uk.org.galrivio.command.Command;

@RunWith(RobolectricTestRunner.class)
public class PhilipsCommandHandlerTest {
    private ServerSocket display;
    private final List<byte[]> frames = new ArrayList<>();
    private int connections;

    @Before
    public void philipsDisplay() throws Exception {
        ShadowBuild.setManufacturer("Philips");
        display = new ServerSocket(5000, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void close() throws Exception {
        display.close();
    }

    // The display's SICP port: answers each frame with the given reply
    private Thread answer(byte[] reply) {
        Thread thread = new Thread(() -> {
            try (Socket socket = display.accept()) {
                connections++;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                int length;
                while ((length = in.read()) > 0) {
                    byte[] frame = new byte[length];
                    frame[0] = (byte) length;
                    in.readFully(frame, 1, length - 1);
                    frames.add(frame);
                    out.write(reply);
                    out.flush();
                }
            } catch (Exception ignored) {
                // closed by the handler
            }
        });
        thread.start();
        return thread;
    }

    private static Command command(String commandString) {
        Command command = new Command();
        command.code = "display";
        command.commandString = commandString;
        return command;
    }

    @Test
    public void aCommandOfTwoFramesGoesOverOneConnectionAndIsAcknowledged() throws Exception {
        Thread thread = answer(new byte[] {6, 1, 0, 0, 6, 1});

        assertTrue(new PhilipsCommandHandler().sendCommand(command("tpv|backlightoff")).success);

        thread.join(2000);
        assertEquals(1, connections);
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[] {6, 1, 0, 114, 1, 116}, frames.get(0));
        assertArrayEquals(new byte[] {6, 1, 0, 71, 1, 65}, frames.get(1));
    }

    @Test
    public void aRefusedCommandIsNotAcknowledged() throws Exception {
        answer(new byte[] {6, 1, 0, 0, 21, 18});

        assertFalse(new PhilipsCommandHandler().sendCommand(command("tpv_led|red")).success);
        assertEquals(9, frames.get(0).length);
    }
}
