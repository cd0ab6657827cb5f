/*
 * Plays the PC's side of discovery and streaming for the app tests. answer sends one discovery
 * datagram from a chosen loopback address to the app's port 3000. waitFor and answerUntil run the
 * Robolectric main looper until a condition holds, so the replies the app receives get handled.
 * handshake, sendFrame and jpeg read the app's opening ints and write length-prefixed frames over
 * a stream socket the test has accepted.
 */
package com.obvatia.vr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Plays a PC on this loopback-only namespace: discovery answers go to the app's port 3000. */
final class TestPc {

    /**
     * Packs three version parts into one int by shifting: (1<<16)+(3<<8)+6 = 65536+768+6 = 66310.
     */
    static final String LATEST = "serverver=" + ((1 << 16) + (3 << 8) + 6) + ";";

    static void answer(String fromIp, String fields) throws Exception {
        // Binding to fromIp on an ephemeral port makes the app see the answer as coming from that
        // address, such as 127.0.0.2.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(fromIp, 0))) {
            byte[] data = ("obvatia_response;" + fields).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 3000));
        }
    }

    /** Runs the main looper until done holds, for up to 10 s. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Each pass idles the looper before checking, so anything the app posted has run. A last
        // check after 10 s fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Answers as the PC at fromIp until done holds. */
    static void answerUntil(String fromIp, String fields, BooleanSupplier done) throws Exception {
        waitFor(() -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so a send failure is rethrown
                // unchecked. One answer is sent on every poll until done holds.
                answer(fromIp, fields);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return done.getAsBoolean();
        });
    }

    /** Reads the app's stream handshake: version, body length, then the body's seven ints. */
    static int[] handshake(Socket stream) throws Exception {
        DataInputStream in = new DataInputStream(stream.getInputStream());
        // Nine ints, 36 bytes, read big-endian; readInt blocks until the app has written them all.
        int[] fields = new int[9];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = in.readInt();
        }
        return fields;
    }

    static void sendFrame(Socket stream, int number, byte[] frame) throws Exception {
        DataOutputStream out = new DataOutputStream(stream.getOutputStream());
        // Each frame is its byte length and then its number, both big-endian ints, followed by the
        // bytes.
        out.writeInt(frame.length);
        out.writeInt(number);
        out.write(frame);
        out.flush();
    }

    static byte[] jpeg(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the same colour. JPEG is lossy, so decoded pixels are close to rgb, not
        // always equal to it.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
