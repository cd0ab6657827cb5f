/*
 * Plugs this app's play entitlement into the base server scanner: getPlayString answers "yes" when
 * the install has unlimited play and "no" otherwise.
 */
package com.obvatia.communication;

import android.content.Context;

import com.obvatia.config.Settings;
import com.mivonor.communication.ServerFoundListener;

public class Scanner extends com.mivonor.communication.Scanner {
    public Scanner(ServerFoundListener listener, Context context) {
        super(listener, context);
    }

    protected String getPlayString() {
        return Settings.hasUnlimitedPlay(getContext(), null) ? "yes" : "no";
    }

}
