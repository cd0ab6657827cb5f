/*
 * Stand-in for the PC that the app streams from (its server program is not part of this project).
 * It answers discovery on UDP port 3000 with the fields given on its command line, streams the JPEG
 * files, or the H.264 Annex B file, given on its command line over TCP port 3000 and then closes the
 * connection, and prints each handshake, the frames it sent and every head-tracking datagram that it
 * gets on UDP port 3001. It never says unlimited-play=yes.
 *
 * Usage: java stubs/pc/StandInPc.java name=PC serverver=1.3.6 tracking=3 frame-formats=jpeg[,h264]
 *            [promocode=CODE] [want-full-width=yes] FILE...
 * A file ending in .h264 or .264 is the video; the others are JPEG pictures, one frame each.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StandInPc {

    private static final int PORT = 3000;
    private static final int TRACKING_PORT = 3001;
    private static final int TRACKING_QUATERNION = 3;
    private static final int STREAM_VERSION = 4;
    private static final long FRAME_MILLIS = 200;

    public static void main(String[] args) throws Exception {
        StringBuilder answer = new StringBuilder("obvatia_response;");
        List<byte[]> pictures = new ArrayList<>();
        List<byte[]> video = new ArrayList<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals < 0) {
                byte[] file = Files.readAllBytes(Path.of(arg));
                if (arg.endsWith(".h264") || arg.endsWith(".264")) {
                    video = splitAnnexB(file);
                } else {
                    pictures.add(file);
                }
                continue;
            }
            String key = arg.substring(0, equals);
            String value = arg.substring(equals + 1);
            if (key.equals("unlimited-play") && value.equals("yes")) {
                throw new IllegalArgumentException("this stand-in never says unlimited-play=yes");
            }
            if (key.equals("serverver") && value.contains(".")) {
                String[] parts = value.split("\\.");
                value = String.valueOf((Integer.parseInt(parts[0]) << 16) + (Integer.parseInt(parts[1]) << 8)
                        + Integer.parseInt(parts[2]));
            }
            answer.append(key).append('=').append(value).append(';');
        }
        String response = answer.toString();
        System.out.println("[pc] answers discovery with " + response);
        new Thread(() -> answerDiscovery(response)).start();
        new Thread(StandInPc::printTracking).start();
        try (ServerSocket server = new ServerSocket(PORT)) {
            while (true) {
                try (Socket stream = server.accept()) {
                    int version = readHandshake(stream);
                    List<byte[]> frames = version == STREAM_VERSION ? video : pictures;
                    DataOutputStream out = new DataOutputStream(stream.getOutputStream());
                    for (int i = 0; i < frames.size(); i++) {
                        out.writeInt(frames.get(i).length);
                        out.writeInt(i);
                        out.write(frames.get(i));
                        out.flush();
                        Thread.sleep(FRAME_MILLIS);
                    }
                    System.out.println("[pc] sent " + frames.size() + " frames, closing the stream");
                } catch (Exception e) {
                    System.out.println("[pc] stream ended: " + e);
                }
            }
        }
    }

    private static int readHandshake(Socket stream) throws Exception {
        DataInputStream in = new DataInputStream(stream.getInputStream());
        int version = in.readInt();
        int[] body = new int[in.readInt() / 4];
        for (int i = 0; i < body.length; i++) {
            body[i] = in.readInt();
        }
        System.out.println(String.format("[pc] handshake from %s: version=%d width=%d height=%d xdpi=%.2f ydpi=%.2f"
                        + " tracking=%d flags=%d upscale=%d", stream.getInetAddress().getHostAddress(), version,
                body[0], body[1], body[2] / 100.0, body[3] / 100.0, body[4], body[5], body[6]));
        return version;
    }

    /** Answers each query to its sender's address at port 3000. */
    private static void answerDiscovery(String response) {
        byte[] answer = response.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            while (true) {
                socket.receive(packet);
                String query = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (query.startsWith("obvatia_query")) {
                    System.out.println("[pc] query from " + packet.getAddress().getHostAddress() + ": " + query);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), PORT));
                }
            }
        } catch (Exception e) {
            System.out.println("[pc] discovery stopped: " + e);
        }
    }

    /** Prints every tracking datagram: a quaternion (version 3) or yaw, pitch and roll in degrees. */
    private static void printTracking() {
        try (DatagramSocket socket = new DatagramSocket(TRACKING_PORT)) {
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            while (true) {
                socket.receive(packet);
                ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                int version = data.getInt();
                if (version == TRACKING_QUATERNION) {
                    System.out.println(String.format("[pc] tracking: quaternion x=%.4f y=%.4f z=%.4f w=%.4f",
                            data.getFloat(), data.getFloat(), data.getFloat(), data.getFloat()));
                } else {
                    System.out.println(String.format("[pc] tracking: yaw=%.1f pitch=%.1f roll=%.1f degrees",
                            Math.toDegrees(data.getFloat()), Math.toDegrees(data.getFloat()),
                            Math.toDegrees(data.getFloat())));
                }
            }
        } catch (Exception e) {
            System.out.println("[pc] tracking stopped: " + e);
        }
    }

    /**
     * Splits an Annex B file (3- or 4-byte start codes) into frames that each end with a picture's
     * NAL unit, every NAL unit with a 4-byte start code; the first frame so holds SPS, PPS and the
     * first picture.
     */
    private static List<byte[]> splitAnnexB(byte[] file) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < file.length; i++) {
            if (file[i] == 0 && file[i + 1] == 0 && file[i + 2] == 1) {
                starts.add(i + 3);
            }
        }
        List<byte[]> frames = new ArrayList<>();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int n = 0; n < starts.size(); n++) {
            int start = starts.get(n);
            int end = n + 1 < starts.size() ? starts.get(n + 1) - 3 : file.length;
            while (end > start && file[end - 1] == 0) {
                end--;
            }
            frame.writeBytes(new byte[] {0, 0, 0, 1});
            frame.write(file, start, end - start);
            int type = file[start] & 0x1f;
            if (type == 1 || type == 5) {
                frames.add(frame.toByteArray());
                frame.reset();
            }
        }
        return frames;
    }
}
