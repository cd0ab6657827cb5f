/*
 * Derives edition flags from the running package. isPremium compares the package name with two
 * fixed names, and isGearVR looks for a particular key in the application's manifest meta-data.
 */
package com.obvatia.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Version {

    private static final String TAG = "Version";
    private static boolean premium;
    private static boolean premiumCheckInit = false;

    /**
     * The first call caches the result in static fields, so later calls ignore their context
     * argument.
     */
    public static boolean isPremium(Context context) {
        if (premiumCheckInit) {
            return premium;
        }

        String packageName = context.getPackageName();
        premium = "com.obvatia.premiumvr".equals(packageName) || "com.obvatia.premiumgearvr".equals(packageName);
        premiumCheckInit = true;
        return premium;
    }

    public static boolean isGearVR(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // ai.metaData is null when the app declares no meta-data, which is the
            // NullPointerException caught below. Both failures yield false, and nothing is cached.
            boolean isGearVr = ai.metaData.containsKey("com.samsung.android.vr.application.mode");
            Log.i(TAG, "is gear vr = " + isGearVr);
            return isGearVr;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return false;
    }
}
