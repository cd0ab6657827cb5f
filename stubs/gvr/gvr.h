/*
 * Stand-in header for the C API of GVR, Google's VR runtime, which no registry here serves: just
 * the types and the two calls that libmivonor makes.
 */
#ifndef GVR_H
#define GVR_H

#include <stdint.h>

typedef struct gvr_context_ gvr_context;

typedef struct gvr_clock_time_point {
    int64_t monotonic_system_time_nanos;
} gvr_clock_time_point;

/* Row-major: m[row][column]. */
typedef struct gvr_mat4f {
    float m[4][4];
} gvr_mat4f;

gvr_clock_time_point gvr_get_time_point_now(void);

gvr_mat4f gvr_get_head_space_from_start_space_rotation(const gvr_context *gvr,
                                                       const gvr_clock_time_point time);

#endif
