/*
 * Static checks on values a discovered Server advertises; PROMOCODE is the key MainActivity reads.
 */
package com.obvatia.communication;

import com.mivonor.communication.Server;
import com.mivonor.config.Version;

public final class ServerHelper {

    private static final String SERVERVER = "serverver";
    public static final String PROMOCODE = "promocode";

    /**
     * Returns false when the server sends no "serverver" value or one below the 1.3.6 version
     * number, and true when it is at or above it.
     */
    public static boolean isLatestServerVersion(Server server) {
        String serververString = server.getStringValue(SERVERVER);
        if (serververString != null) {
            int requiredServerVer = Version.getVersionFromParts(1, 3, 6);
            int serverver = Integer.parseInt(serververString);
            if (serverver < requiredServerVer) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }
}
