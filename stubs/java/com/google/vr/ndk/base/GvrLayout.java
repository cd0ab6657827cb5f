/*
 * Stand-in for GvrLayout of GVR, Google's VR runtime, which no registry here serves: only what
 * GameActivity calls. It draws nothing; the head pose comes from the stand-in libgvr.
 */
package com.google.vr.ndk.base;

import android.content.Context;

public class GvrLayout {

    private final GvrApi mGvrApi = new GvrApi();

    public GvrLayout(Context context) {
    }

    public GvrApi getGvrApi() {
        return mGvrApi;
    }
}
