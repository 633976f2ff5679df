// Stand-in for the display's own control port (SICP over TCP) that the player's display-control
// commands (pelvolin.SicpConnection) go to, for the tests and the README's start command: on
// 127.0.0.1 it reads each command frame, answers it as the display does and says what it got.
package standin.display;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A frame is [length, monitor, group, command, data..., checksum], the checksum the XOR of the
 * bytes before it. The answer is [6, monitor, group, 0, reply, checksum], reply 6 (ACK) for a
 * command it carries out, 24 (NAV) for one it has not (the LED strip commands, without a strip),
 * 21 (NACK) for a frame whose checksum is wrong. A power-state query is answered with the state.
 */
public final class DisplayControlStandin implements AutoCloseable {
    private final ServerSocket socket;
    private final boolean ledStrip;
    /** The commands received, by name, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public volatile int connections;
    private volatile int power = 2;
    /** Where it says what it did. */
    public Consumer<String> report = System.out::println;

    /** A display on the port (0 for a free one), with or without an LED strip. */
    public DisplayControlStandin(int port, boolean ledStrip) throws IOException {
        this.ledStrip = ledStrip;
        socket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "DisplayControlStandin");
        accept.setDaemon(true);
        accept.start();
    }

    /** Args: optional port, "led" for a display with an LED strip. Prints its port and runs until stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        DisplayControlStandin display = new DisplayControlStandin(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 && args[1].equals("led"));
        System.out.println(display.port());
        Thread.currentThread().join();
    }

    /** The port commands go to (the player's displayControlPort setting). */
    public int port() {
        return socket.getLocalPort();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                connections++;
                Thread reader = new Thread(() -> serve(connection), "DisplayControlConnection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Answers each frame of the connection until the player closes it. */
    private void serve(Socket connection) {
        try (connection) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            int length;
            while ((length = in.read()) > 0) {
                byte[] frame = new byte[length];
                frame[0] = (byte) length;
                in.readFully(frame, 1, length - 1);
                byte[] answer = answer(frame);
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            // closed by the player
        }
    }

    private byte[] answer(byte[] frame) {
        if (frame.length < 5 || checksum(frame) != frame[frame.length - 1]) {
            report.accept("refused a frame with a wrong checksum");
            return reply(frame, 21);
        }
        int data = frame[4] & 0xff;
        String name;
        switch (frame[3] & 0xff) {
            case 0x18:
                power = data;
                name = data == 1 ? "screen off" : "screen on";
                break;
            case 0x19:
                received.add("power state query");
                report.accept("received: power state query");
                byte[] state = {6, frame[1], frame[2], 0x19, (byte) power, 0};
                state[5] = checksum(state);
                return state;
            case 0x72:
                name = data == 1 ? "backlight off" : "backlight on";
                break;
            case 0x47:
                name = data == 1 ? "mute on" : "mute off";
                break;
            case 0xf3:
                name = frame.length < 9 ? null : data == 0 ? "LED strip off"
                        : String.format("LED strip on, colour #%02x%02x%02x", frame[5] & 0xff, frame[6] & 0xff, frame[7] & 0xff);
                if (name != null && !ledStrip) {
                    received.add(name);
                    report.accept("received: " + name + ": not available, no LED strip");
                    return reply(frame, 24);
                }
                break;
            default:
                name = null;
        }
        if (name == null) {
            report.accept(String.format("received an unknown command 0x%02x: not available", frame[3] & 0xff));
            return reply(frame, 24);
        }
        received.add(name);
        report.accept("received: " + name + ": acknowledged");
        return reply(frame, 6);
    }

    /** The answer frame: [6, monitor, group, 0, reply, checksum]. */
    private static byte[] reply(byte[] frame, int reply) {
        byte[] answer = {6, frame.length > 1 ? frame[1] : 1, frame.length > 2 ? frame[2] : 0, 0, (byte) reply, 0};
        answer[5] = checksum(answer);
        return answer;
    }

    /** The XOR of every byte but the last. */
    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
