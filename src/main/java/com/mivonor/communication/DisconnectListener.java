/*
 * Callback run by FrameReader once its streaming session ends.
 */
package com.mivonor.communication;

public interface DisconnectListener {

    public void onDisconnect();

}
