/*
 * Drives GameActivity end to end against sockets the test opens itself on 127.0.0.1. These are a
 * TCP listener on 3000 that reads the app's handshake and sends frames, a UDP socket on 3001 that
 * receives head-tracking datagrams, and an HTTP server on 80 that collects analytics bodies. Each
 * test sets preferences first, then start() builds the activity with the discovery fields and
 * makes its TextureView's surface available. After that the test plays its side of the stream with
 * the TestPc helpers. @After tears the activity down before closing the sockets, so every test
 * begins with fresh ports and a reset Tracker.
 */
package com.obvatia.vr;

import static com.obvatia.vr.TestPc.LATEST;
import static com.obvatia.vr.TestPc.handshake;
import static com.obvatia.vr.TestPc.jpeg;
import static com.obvatia.vr.TestPc.sendFrame;
import static com.obvatia.vr.TestPc.waitFor;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.ViewGroup;

import com.mivonor.communication.FrameReader;
import com.mivonor.config.Settings;
import com.mivonor.video.VideoDecoder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The stream, played by a PC on 127.0.0.1: TCP 3000, UDP 3001, and the analytics service on port 80. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Discovery fields of a current PC that offers only JPEG; tests append more "key=value;"
     * fields to it.
     */
    private static final String JPEG_PC = "name=PC;" + LATEST + "frame-formats=jpeg;";
    private ServerSocket pc;
    private DatagramSocket tracking;
    private HttpServer analytics;
    /**
     * The HTTP handler runs on the server's own threads while the test thread reads the list,
     * hence a concurrent list.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void startPc() throws Exception {
        pc = new ServerSocket();
        // Reuse must be set before bind so each test can bind 3000 again right after the previous
        // test closed it.
        pc.setReuseAddress(true);
        pc.bind(new InetSocketAddress("127.0.0.1", 3000));
        // accept() fails after 10 s instead of hanging when the app never connects.
        pc.setSoTimeout(10000);
        tracking = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3001));
        tracking.setSoTimeout(5000);
        analytics = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        analytics.createContext("/api/Analytics", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Length -1 tells the JDK server to send the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        analytics.start();
        // The tracker keeps the user id of the first test's preferences otherwise.
        ReflectionHelpers.setStaticField(Tracker.class, "instance", null);
    }

    @After
    public void stopPc() {
        // The activity is destroyed first, so it stops sending before its sockets and HTTP
        // endpoint disappear.
        leave();
        analytics.stop(0);
        tracking.close();
        try {
            pc.close();
        } catch (Exception e) {
            // ServerSocket.close throws a checked IOException that this method does not declare.
            throw new RuntimeException(e);
        }
    }

    private static SharedPreferences prefs() {
        return Settings.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts GameActivity as MainActivity does, and makes its surface available as the host does. */
    private void start(String fields) {
        HashMap<String, String> params = new HashMap<>();
        // String.split drops the trailing empty piece, so a list ending in ";" adds no empty key.
        // A field without "=" would throw, and a value containing "=" is cut at its second "=".
        for (String field : fields.split(";")) {
            params.put(field.split("=")[0], field.split("=")[1]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.EXTRA_SERVER_IP, "127.0.0.1")
                .putExtra(GameActivity.EXTRA_SERVER_PARAMS, params);
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        // The activity's only view of interest is the first child of the content frame, a
        // TextureView.
        TextureView view = (TextureView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Calling the listener directly plays the host's part, and that is what starts the stream.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
    }

    private void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private DisplayMetrics screen() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    @Test
    public void streamsJpegFramesInSplitScreen() throws Exception {
        start(JPEG_PC + "tracking=3;");
        DisplayMetrics screen = screen();
        try (Socket stream = pc.accept()) {
            // Nine big-endian ints: 3 for JPEG, 28 (the body's seven ints of 4 bytes), half the
            // screen width per eye, the height, and dpi times 100 rounded. Then 3 echoes
            // tracking=3, followed by 1 and 1.
            assertArrayEquals(new int[] {3, 28, screen.widthPixels / 2, screen.heightPixels,
                    Math.round(screen.xdpi * 100), Math.round(screen.ydpi * 100), 3, 1, 1}, handshake(stream));
            for (int i = 0; i < 3; i++) {
                // Frames are numbered 0, 1 and 2, each a solid red JPEG the size of one eye.
                sendFrame(stream, i, jpeg(screen.widthPixels / 2, screen.heightPixels, 0xff0000));
            }
            FrameReader reader = ReflectionHelpers.getField(activity, "mFrameReader");
            // Reading the reader's private counter confirms that at least two frames were really
            // decoded, not just received.
            waitFor(() -> ((AtomicInteger) ReflectionHelpers.getField(reader, "mFramesCount")).get() >= 2);
        }
        // Closing the socket at the end of the try block ends the stream, which makes the activity
        // finish.
        waitFor(activity::isFinishing);
        leave();
        // draw_success is what MainActivity reads to show the premium button.
        assertTrue(prefs().getBoolean("draw_success", false));
    }

    @Test
    public void settingsTurnedOffStreamFullWidthWithoutTracking() throws Exception {
        prefs().edit().putBoolean("split_screen", false).putBoolean("track_head", false).apply();
        start(JPEG_PC + "tracking=3;");
        try (Socket stream = pc.accept()) {
            int[] fields = handshake(stream);
            // With split screen off, the width field is the whole screen width rather than half.
            assertEquals(screen().widthPixels, fields[2]);
            assertEquals(0, fields[7]);
        }
        // The short timeout makes the check below quick: no datagram within 300 ms counts as no
        // tracking.
        tracking.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, () -> tracking.receive(new DatagramPacket(new byte[64], 64)));
    }

    @Test
    public void streamsH264ThroughMediaCodecAndFallsBackToJpegWithoutAFrame() throws Exception {
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // This decoder config records the bytes of each input buffer and copies them to the
        // output, so the test sees exactly what the app fed in.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] nal = new byte[in.remaining()];
            in.get(nal);
            decoded.add(nal);
            out.put(nal);
        }));
        prefs().edit().putBoolean("track_head", false).apply();
        // Offering h264 as well as jpeg is what makes the app choose H.264, shown by the first
        // handshake field of 4.
        String videoPc = "name=PC;" + LATEST + "frame-formats=jpeg,h264;";
        byte[] sps = {0, 0, 0, 1, 0x67, 1, 2};
        byte[] pps = {0, 0, 0, 1, 0x68, 3};
        byte[] picture = {0, 0, 0, 1, 0x65, 4, 5, 6};
        byte[] next = {0, 0, 0, 1, 0x41, 7, 8};
        // The first frame is SPS, PPS and a picture NAL unit joined together, each starting with
        // the 0,0,0,1 start code.
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.write(sps);
        first.write(pps);
        first.write(picture);
        start(videoPc);
        try (Socket stream = pc.accept()) {
            int[] fields = handshake(stream);
            assertEquals(4, fields[0]);
            assertEquals(2, fields[7]);
            sendFrame(stream, 0, first.toByteArray());
            sendFrame(stream, 1, next);
            waitFor(() -> decoded.size() >= 2);
        }
        waitFor(activity::isFinishing);
        // Only the picture NAL unit reaches the decoder's input; SPS and PPS are taken out of the
        // first frame before decoding.
        assertArrayEquals(picture, decoded.get(0));
        assertArrayEquals(next, decoded.get(1));
        assertTrue(VideoDecoder.isFrameDecoded());
        leave();

        // A second start whose first connection is closed without sending any frame. The app
        // connects again and now asks for JPEG (handshake version 3).
        start(videoPc);
        pc.accept().close();
        try (Socket stream = pc.accept()) {
            assertEquals(3, handshake(stream)[0]);
        }
        leave();

        // A PC that names no frame formats gets JPEG.
        start("name=PC;" + LATEST);
        try (Socket stream = pc.accept()) {
            assertEquals(3, handshake(stream)[0]);
        }

        // Merged, the configuration holds the SPS and then the PPS.
        VideoDecoder merging = new VideoDecoder(true, 16, 16, null);
        // The configuration reads the first frame's SPS and PPS and puts them into the format's
        // csd-0 buffer.
        merging.configure(null, ByteBuffer.wrap(first.toByteArray()), first.size());
        ByteBuffer csd = ((MediaFormat) ReflectionHelpers.getField(merging, "mFormat")).getByteBuffer("csd-0");
        byte[] config = new byte[csd.remaining()];
        csd.get(config);
        // ISO-8859-1 maps each byte to one char, so byte sequences can be compared with startsWith
        // and contains.
        String merged = new String(config, ISO_8859_1);
        assertTrue(merged.startsWith(new String(sps, ISO_8859_1)) && merged.contains(new String(pps, ISO_8859_1)));
        merging.release();
    }

    /** The next tracking datagram of the given version, as its floats. */
    private float[] trackingDatagram(int version, int floats) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        tracking.receive(packet);
        ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        assertEquals(version, data.getInt());
        // A datagram is one int version followed by four-byte floats: 20 bytes for a quaternion,
        // 16 for three angles.
        assertEquals(4 + 4 * floats, packet.getLength());
        float[] values = new float[floats];
        for (int i = 0; i < floats; i++) {
            values[i] = data.getFloat();
        }
        return values;
    }

    /** GVR_STUB_HEAD is "30,-20,10" for the test JVM. */
    private static void assertHeadAngles(double yaw, double pitch, double roll) {
        // Tolerance 1e-4 rad allows for float rounding; 30 degrees is about 0.5236 rad.
        assertEquals(Math.toRadians(30), yaw, 1e-4);
        assertEquals(Math.toRadians(-20), pitch, 1e-4);
        assertEquals(Math.toRadians(10), roll, 1e-4);
    }

    private void assertTrackingStopsOnBack() throws Exception {
        activity.onBackPressed();
        // The 100 ms sleep lets any send already in flight arrive before draining.
        Thread.sleep(100);
        // A 1 ms timeout empties whatever datagrams are queued; the first timeout ends the loop.
        tracking.setSoTimeout(1);
        try {
            while (true) {
                tracking.receive(new DatagramPacket(new byte[64], 64));
            }
        } catch (SocketTimeoutException drained) {
            tracking.setSoTimeout(300);
        }
        // After draining, nothing more may arrive within 300 ms. The 5000 ms timeout is then
        // restored for the next start.
        assertThrows(SocketTimeoutException.class, () -> tracking.receive(new DatagramPacket(new byte[64], 64)));
        tracking.setSoTimeout(5000);
        leave();
    }

    @Test
    public void sendsTheHeadRotationAsQuaternionOrAnglesUntilBack() throws Exception {
        start(JPEG_PC + "tracking=3;");
        // With tracking=3 the app sends version 3 datagrams carrying four floats x, y, z, w.
        float[] q = trackingDatagram(3, 4);
        double x = q[0], y = q[1], z = q[2], w = q[3];
        // A rotation quaternion has unit length, so x²+y²+z²+w² must be 1.
        assertEquals(1, x * x + y * y + z * z + w * w, 1e-4);
        // The rotation matrix of the quaternion, read back as Ry(yaw) * Rx(pitch) * Rz(roll).
        assertHeadAngles(Math.atan2(2 * (x * z + w * y), 1 - 2 * (x * x + y * y)),
                Math.asin(-2 * (y * z - w * x)),
                Math.atan2(2 * (x * y + w * z), 1 - 2 * (x * x + z * z)));
        assertTrackingStopsOnBack();

        // With tracking=0 the same head pose arrives as version 0 datagrams holding yaw, pitch and
        // roll directly.
        start(JPEG_PC + "tracking=0;");
        float[] angles = trackingDatagram(0, 3);
        assertHeadAngles(angles[0], angles[1], angles[2]);
        assertTrackingStopsOnBack();
    }

    @Test
    public void pcEndingTheStreamShowsDisconnectedAndFinishes() throws Exception {
        prefs().edit().putBoolean("track_head", false).apply();
        start(JPEG_PC);
        // The connection is accepted and closed at once, before any frame, as a PC ending the
        // stream.
        pc.accept().close();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeStreamsHaveTheTimeLimitUnlessThePcSaysUnlimited() {
        prefs().edit().putBoolean("track_head", false).apply();
        start(JPEG_PC);
        // mTimer is set when the stream has a time limit and stays null when the PC sends
        // unlimited-play=yes.
        assertNotNull(ReflectionHelpers.getField(activity, "mTimer"));
        leave();
        start(JPEG_PC + "unlimited-play=yes;");
        assertNull(ReflectionHelpers.getField(activity, "mTimer"));
    }

    @Test
    public void leavingTheStreamPostsPlaytimeAndFps() throws Exception {
        prefs().edit().putBoolean("track_head", false).apply();
        // Left before its surface was available: nothing streamed, nothing to post.
        Robolectric.buildActivity(GameActivity.class).setup().pause().stop().destroy();
        start(JPEG_PC);
        leave();
        // One post is expected for each analytics key, so the test waits for two.
        waitFor(() -> posts.size() >= 2);
        Set<String> keys = new HashSet<>();
        for (String post : posts) {
            JSONObject event = new JSONObject(post);
            // The user id matches this test's preferences because startPc cleared Tracker's cached
            // instance.
            assertEquals(Settings.getUserId(RuntimeEnvironment.getApplication()), event.getString("UserId"));
            // parseInt throws on a non-integer value, which fails the test.
            Integer.parseInt(event.getString("Value"));
            keys.add(event.getString("Key"));
        }
        // Exactly these two keys, so the activity that was never streamed posted nothing extra.
        assertEquals(Set.of("playtime", "fps"), keys);
    }
}
