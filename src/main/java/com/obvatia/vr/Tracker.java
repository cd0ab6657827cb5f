/*
 * Lazily created process-wide singleton. It sends each analytics event as its own TrackerTask,
 * carrying the user id read from Settings when the singleton was created.
 */
package com.obvatia.vr;

import android.content.Context;

import com.mivonor.config.Settings;

public class Tracker {

    private static Tracker instance;

    private String mUserId;

    public static Tracker getTracker(Context context) {
        if(instance == null) {
            instance = new Tracker(context);
        }
        return instance;
    }

    public void logEvent(String key, int value) {
        TrackerTask task = new TrackerTask(mUserId, key, value);
        task.execute();
    }

    private Tracker(Context context) {
        mUserId = Settings.getUserId(context);
    }
}
