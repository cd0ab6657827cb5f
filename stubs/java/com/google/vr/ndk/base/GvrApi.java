/*
 * Stand-in for GvrApi of GVR, Google's VR runtime, which no registry here serves: only what
 * GameActivity calls.
 */
package com.google.vr.ndk.base;

public class GvrApi {

    /**
     * The stand-in libgvr keeps no per-context state, so there is no native context to hand on.
     */
    public long getNativeGvrContext() {
        return 0;
    }
}
