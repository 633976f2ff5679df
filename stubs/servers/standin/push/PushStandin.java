// Stand-in for the CMS's push-message server (XMR), for the tests and the README's start command:
// a JeroMQ publisher on 127.0.0.1 that sends a heartbeat every second and the messages given to
// it, each sealed for the display's channel with its CMS key the way the player opens them
// (NetworkStatus.decodeMessage) and carrying createdDt, ttl and action.
package standin.push;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Publishes multipart messages (channel, payload) on tcp://127.0.0.1:PORT. A message file has a
 * line a message, "SECONDS ACTION name=value ...", sent that many seconds after play() to the
 * display named by display(); a value that is a number or true/false goes as one, "ttl" (120 s by
 * default) replaces the message's ttl, and lines starting with # are left out.
 */
public final class PushStandin implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ZContext context = new ZContext();
    private final ZMQ.Socket publisher;
    private final String address;
    private final List<String> pending = new ArrayList<>();
    private volatile String channel;
    private volatile String key;
    private Thread player;
    /** Where it says what it sent. */
    public Consumer<String> report = System.out::println;

    /** A publisher on the port, or on a free one for port 0. */
    public PushStandin(int port) {
        publisher = context.createSocket(SocketType.PUB);
        if (port == 0) {
            port = publisher.bindToRandomPort("tcp://127.0.0.1");
        } else {
            publisher.bind("tcp://127.0.0.1:" + port);
        }
        address = "tcp://127.0.0.1:" + port;
    }

    /** Args: message file, the display's channel and CMS key, optional port. Prints its address and runs until stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        PushStandin push = new PushStandin(args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println(push.address());
        push.display(args[1], args[2]);
        push.play(new File(args[0]));
        Thread.currentThread().join();
    }

    /** The address the player subscribes to (its xmrNetworkAddress setting). */
    public String address() {
        return address;
    }

    /** The display the messages go to: its channel and CMS key, as it registered with the CMS. */
    public void display(String channel, String key) {
        this.key = key;
        this.channel = channel;
    }

    /** Sends the two frames as they are. */
    public synchronized void publish(String channel, String payload) {
        publisher.sendMore(channel);
        publisher.send(payload);
    }

    /** Sends the action to the display, sealed. Fields are "name=value". */
    public void send(String action, String... fields) throws GeneralSecurityException {
        String text = message(action, fields);
        publish(channel, seal(text, channel, key));
        report.accept("sent " + text);
    }

    /** The message text: createdDt now, ttl, action and the fields. */
    public static String message(String action, String... fields) {
        JsonObject message = new JsonObject();
        message.addProperty("createdDt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
        message.addProperty("ttl", 120);
        message.addProperty("action", action);
        for (String field : fields) {
            String name = field.substring(0, field.indexOf('='));
            String value = field.substring(field.indexOf('=') + 1);
            if (value.matches("-?\\d+")) {
                message.addProperty(name, Long.parseLong(value));
            } else if (value.equals("true") || value.equals("false")) {
                message.addProperty(name, Boolean.parseBoolean(value));
            } else {
                message.addProperty(name, value);
            }
        }
        return message.toString();
    }

    /**
     * Seals the text as the player's decoder opens it: Base64 of a random 12-byte nonce and the
     * AES-GCM encryption of the UTF-8 text (128-bit tag) under the SHA-256 hash of the key, with
     * the channel as additional authenticated data.
     */
    public static String seal(String text, String channel, String key) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(channel.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array());
    }

    /**
     * Sends a heartbeat every second and each message of the file when its second has come and
     * the display is known, in the background.
     */
    public void play(File messages) throws IOException {
        for (String line : Files.readAllLines(messages.toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                pending.add(line.trim());
            }
        }
        pending.sort(Comparator.comparingLong(line -> Long.parseLong(line.split("\\s+")[0])));
        long start = System.currentTimeMillis();
        player = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    publish("H", "");
                    long seconds = (System.currentTimeMillis() - start) / 1000;
                    while (channel != null && !pending.isEmpty() && Long.parseLong(pending.get(0).split("\\s+")[0]) <= seconds) {
                        String[] words = pending.remove(0).split("\\s+");
                        List<String> fields = new ArrayList<>(List.of(words).subList(2, words.length));
                        send(words[1], fields.toArray(new String[0]));
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // closed
            } catch (GeneralSecurityException e) {
                report.accept("cannot seal: " + e);
            }
        }, "PushStandin");
        player.setDaemon(true);
        player.start();
    }

    @Override
    public void close() {
        if (player != null) {
            player.interrupt();
            try {
                player.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        context.close();
    }
}
