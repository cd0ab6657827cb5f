/*
 * Callback that Scanner calls on its reader thread after each server reply is added or updated.
 */
package com.mivonor.communication;

public interface ServerFoundListener {
	public void onServerFound();
}
