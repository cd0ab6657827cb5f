/*
 * Adds the unlimited-play rule to the base settings. It also holds a static timer-disconnect flag
 * that GameActivity sets and MainActivity reads.
 */
package com.obvatia.config;

import android.content.Context;

import com.mivonor.communication.Server;

public class Settings extends com.mivonor.config.Settings {

    public static final String PROMO_CODE_ENABLED = "promo_code_enabled";
    public static final String EARLY_INSTALL = "early_install";
    private static boolean timerDisconnect = false;

    public static boolean hasUnlimitedPlay(Context context, Server server) {
        boolean isConnectedToPremiumServer = server == null ? false : server.hasUnlimitedPlay();
        // True for a premium package, for any stored EARLY_INSTALL value (even false), or for a
        // non-null server that reports unlimited play.
        return Version.isPremium(context) || getPreferences(context).contains(EARLY_INSTALL) || isConnectedToPremiumServer;
    }

    public static void setTimerDisconnect(boolean disconnect) {
        timerDisconnect = disconnect;
    }

    public static boolean isDisconnectFromTimer() {
        return timerDisconnect;
    }
}
