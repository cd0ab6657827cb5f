package com.obvatia.vr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Plays a PC on this loopback-only namespace: discovery answers go to the app's port 3000. */
final class TestPc {

    static final String LATEST = "serverver=" + ((1 << 16) + (3 << 8) + 6) + ";";

    static void answer(String fromIp, String fields) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(fromIp, 0))) {
            byte[] data = ("obvatia_response;" + fields).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 3000));
        }
    }

    /** Runs the main looper until done holds, for up to 10 s. */
    static void waitFor(BooleanSupplier done) throws Exception {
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
                answer(fromIp, fields);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return done.getAsBoolean();
        });
    }
}
