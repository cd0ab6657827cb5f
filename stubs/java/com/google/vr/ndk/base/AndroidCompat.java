/*
 * Stand-in for AndroidCompat of GVR, Google's VR runtime, which no registry here serves: only what
 * GameActivity calls. There is no VR mode or sustained performance mode here, so both do nothing.
 */
package com.google.vr.ndk.base;

import android.app.Activity;

public class AndroidCompat {

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
    }

    public static void setVrModeEnabled(Activity activity, boolean enabled) {
    }
}
