/*
 * libmivonor: the stream from the PC (FrameReader's native methods, TCP port 3000) and the head
 * tracking sent back to it (GameActivity's native methods, UDP port 3001). All integers and
 * floats on the wire are 32-bit big-endian.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include "gvr.h"

#define STREAM_PORT 3000
#define TRACKING_PORT 3001
#define HEADER_SIZE 8
#define STREAM_VERSION 4
#define STREAM_VERSION_NOVIDEO 3
#define FLAG_USE_VIDEO 2
#define MAX_SUPPORTED_UPSCALE_VERSION 1
#define TRACKING_QUATERNION 3

static int stream_socket = -1;
static unsigned char *frame_buffer;
static int frame_buffer_size;
static volatile int sensors_running;

static void put_int(unsigned char *out, int32_t value) {
    uint32_t be = htonl((uint32_t) value);
    memcpy(out, &be, 4);
}

static void put_float(unsigned char *out, float value) {
    int32_t bits;
    memcpy(&bits, &value, 4);
    put_int(out, bits);
}

static int32_t get_int(const unsigned char *in) {
    uint32_t be;
    memcpy(&be, in, 4);
    return (int32_t) ntohl(be);
}

/* Reads exactly size bytes; 0 at the end of the stream or on an error. */
static int read_fully(unsigned char *out, int size) {
    int done = 0;
    while (done < size) {
        ssize_t n = recv(stream_socket, out + done, size - done, 0);
        if (n <= 0) {
            return 0;
        }
        done += n;
    }
    return 1;
}

/* Reads one frame's header; its length, or -1 at the end, on an error or past room. */
static int read_frame_header(int room) {
    unsigned char header[HEADER_SIZE];
    if (stream_socket < 0 || !read_fully(header, HEADER_SIZE)) {
        return -1;
    }
    int length = get_int(header);
    return length < 0 || length > room ? -1 : length;
}

/* The PC's address at the given port; 0 when ip is no dotted IPv4 address. */
static int pc_address(JNIEnv *env, jstring ip, int port, struct sockaddr_in *pc) {
    memset(pc, 0, sizeof(*pc));
    pc->sin_family = AF_INET;
    pc->sin_port = htons(port);
    const char *chars = (*env)->GetStringUTFChars(env, ip, NULL);
    int valid = inet_pton(AF_INET, chars, &pc->sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, ip, chars);
    return valid;
}

JNIEXPORT void JNICALL Java_com_mivonor_communication_FrameReader_nativeConnect(
        JNIEnv *env, jclass clazz, jstring address, jint width, jint height, jint xdpi, jint ydpi,
        jint trackingVersion, jint flags) {
    if (stream_socket >= 0) {
        close(stream_socket);
        stream_socket = -1;
    }
    struct sockaddr_in pc;
    int fd;
    if (!pc_address(env, address, STREAM_PORT, &pc) || (fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) {
        return;
    }
    if (connect(fd, (struct sockaddr *) &pc, sizeof(pc)) != 0) {
        close(fd);
        return;
    }
    int body[] = {width, height, xdpi, ydpi, trackingVersion, flags, MAX_SUPPORTED_UPSCALE_VERSION};
    int count = sizeof(body) / sizeof(body[0]);
    unsigned char message[HEADER_SIZE + sizeof(body)];
    put_int(message, (flags & FLAG_USE_VIDEO) ? STREAM_VERSION : STREAM_VERSION_NOVIDEO);
    put_int(message + 4, count * 4);
    for (int i = 0; i < count; i++) {
        put_int(message + HEADER_SIZE + i * 4, body[i]);
    }
    send(fd, message, sizeof(message), MSG_NOSIGNAL);
    stream_socket = fd;
}

JNIEXPORT jint JNICALL Java_com_mivonor_communication_FrameReader_nativeReadFrameArray(
        JNIEnv *env, jclass clazz, jbyteArray outFrame) {
    int length = read_frame_header((*env)->GetArrayLength(env, outFrame));
    if (length < 0) {
        return -1;
    }
    if (length > frame_buffer_size) {
        free(frame_buffer);
        frame_buffer = malloc(length);
        frame_buffer_size = frame_buffer == NULL ? 0 : length;
    }
    if (frame_buffer == NULL || !read_fully(frame_buffer, length)) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, outFrame, 0, length, (const jbyte *) frame_buffer);
    return length;
}

JNIEXPORT jint JNICALL Java_com_mivonor_communication_FrameReader_nativeReadFrameBuffer(
        JNIEnv *env, jclass clazz, jobject outDirectBuffer) {
    unsigned char *out = (*env)->GetDirectBufferAddress(env, outDirectBuffer);
    if (out == NULL) {
        return -1;
    }
    int length = read_frame_header((int) (*env)->GetDirectBufferCapacity(env, outDirectBuffer));
    return length < 0 || !read_fully(out, length) ? -1 : length;
}

JNIEXPORT void JNICALL Java_com_mivonor_communication_FrameReader_nativeQuit(
        JNIEnv *env, jclass clazz) {
    if (stream_socket >= 0) {
        shutdown(stream_socket, SHUT_RDWR);
    }
}

/* The quaternion (x, y, z, w) of the rotation in the upper 3x3 of m. */
static void to_quaternion(float m[4][4], float q[4]) {
    float trace = m[0][0] + m[1][1] + m[2][2];
    if (trace > 0) {
        float s = sqrtf(trace + 1) * 2;
        q[0] = (m[2][1] - m[1][2]) / s;
        q[1] = (m[0][2] - m[2][0]) / s;
        q[2] = (m[1][0] - m[0][1]) / s;
        q[3] = s / 4;
    } else if (m[0][0] > m[1][1] && m[0][0] > m[2][2]) {
        float s = sqrtf(1 + m[0][0] - m[1][1] - m[2][2]) * 2;
        q[0] = s / 4;
        q[1] = (m[0][1] + m[1][0]) / s;
        q[2] = (m[0][2] + m[2][0]) / s;
        q[3] = (m[2][1] - m[1][2]) / s;
    } else if (m[1][1] > m[2][2]) {
        float s = sqrtf(1 + m[1][1] - m[0][0] - m[2][2]) * 2;
        q[0] = (m[0][1] + m[1][0]) / s;
        q[1] = s / 4;
        q[2] = (m[1][2] + m[2][1]) / s;
        q[3] = (m[0][2] - m[2][0]) / s;
    } else {
        float s = sqrtf(1 + m[2][2] - m[0][0] - m[1][1]) * 2;
        q[0] = (m[0][2] + m[2][0]) / s;
        q[1] = (m[1][2] + m[2][1]) / s;
        q[2] = s / 4;
        q[3] = (m[1][0] - m[0][1]) / s;
    }
}

JNIEXPORT void JNICALL Java_com_obvatia_vr_GameActivity_nativeStartSensors(
        JNIEnv *env, jclass clazz, jlong nativeGvrContext, jstring ipAddress,
        jboolean needsTrackingQuaternion) {
    struct sockaddr_in pc;
    int fd;
    if (!pc_address(env, ipAddress, TRACKING_PORT, &pc) || (fd = socket(AF_INET, SOCK_DGRAM, 0)) < 0) {
        return;
    }
    const gvr_context *gvr = (const gvr_context *) (intptr_t) nativeGvrContext;
    struct timespec period = {0, 10 * 1000 * 1000};
    sensors_running = 1;
    while (sensors_running) {
        gvr_mat4f head = gvr_get_head_space_from_start_space_rotation(gvr, gvr_get_time_point_now());
        unsigned char message[4 + 4 * 4];
        int size;
        if (needsTrackingQuaternion) {
            float q[4];
            to_quaternion(head.m, q);
            put_int(message, TRACKING_QUATERNION);
            for (int i = 0; i < 4; i++) {
                put_float(message + 4 + i * 4, q[i]);
            }
            size = 4 + 4 * 4;
        } else {
            /* The matrix is Ry(yaw) * Rx(pitch) * Rz(roll). */
            put_int(message, 0);
            put_float(message + 4, atan2f(head.m[0][2], head.m[2][2]));
            put_float(message + 8, asinf(fmaxf(-1, fminf(1, -head.m[1][2]))));
            put_float(message + 12, atan2f(head.m[1][0], head.m[1][1]));
            size = 4 + 3 * 4;
        }
        sendto(fd, message, size, 0, (struct sockaddr *) &pc, sizeof(pc));
        nanosleep(&period, NULL);
    }
    close(fd);
}

JNIEXPORT void JNICALL Java_com_obvatia_vr_GameActivity_nativeStopSensors(
        JNIEnv *env, jclass clazz) {
    sensors_running = 0;
}
