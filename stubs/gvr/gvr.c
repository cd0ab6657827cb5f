/*
 * Stand-in libgvr for GVR, Google's VR runtime, which no registry here serves. The head's rotation
 * is the one that the environment variable GVR_STUB_HEAD="yaw,pitch,roll" gives in degrees (level
 * when unset), as the matrix Ry(yaw) * Rx(pitch) * Rz(roll); the context is not used.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#include "gvr.h"

gvr_clock_time_point gvr_get_time_point_now(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    gvr_clock_time_point point = {(int64_t) now.tv_sec * 1000000000 + now.tv_nsec};
    return point;
}

gvr_mat4f gvr_get_head_space_from_start_space_rotation(const gvr_context *gvr,
                                                       const gvr_clock_time_point time) {
    float yaw = 0, pitch = 0, roll = 0;
    const char *head = getenv("GVR_STUB_HEAD");
    if (head != NULL) {
        sscanf(head, "%f,%f,%f", &yaw, &pitch, &roll);
    }
    double a = yaw * M_PI / 180, b = pitch * M_PI / 180, g = roll * M_PI / 180;
    double ca = cos(a), sa = sin(a), cb = cos(b), sb = sin(b), cg = cos(g), sg = sin(g);
    gvr_mat4f r = {{
        {ca * cg + sa * sb * sg, -ca * sg + sa * sb * cg, sa * cb, 0},
        {cb * sg, cb * cg, -sb, 0},
        {-sa * cg + ca * sb * sg, sa * sg + ca * sb * cg, ca * cb, 0},
        {0, 0, 0, 1}}};
    return r;
}
