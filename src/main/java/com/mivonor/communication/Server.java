/*
 * Holds one discovered PC's IP and the key/value map from its latest discovery reply, and reads
 * typed capabilities from that map, with a default when a key is missing. Values are strings: ints
 * go through Integer.parseInt, and booleans are true only for "yes". Scanner swaps in a new map
 * when the same IP replies again.
 */
package com.mivonor.communication;

import android.util.Log;

import com.mivonor.config.Version;

import java.util.HashMap;
import java.util.StringTokenizer;

public class Server {
	private static final String TAG = "Server";
	private String mAddress;
	
	private HashMap<String, String> mHashMap;
	
	private static final String SERVERVER = "serverver";
	private static final String TRACKING = "tracking";
	
	public static final int TRACKING_DEFAULT = 0;	
	public static final int TRACKING_QUATERNION = 3;
	private static final String UNLIMITED_PLAY = "unlimited-play";
	public static final String IMPROVED_UPSCALE_VERSION = "improved-upscale-versions";
	public static final int IMPROVED_UPSCALE_VERSION_DEFAULT = 1;
	public static final String WANT_FULL_WIDTH = "want-full-width";
	
	public static final boolean WANT_FULL_WIDTH_DEFAULT = false;
	public Server(String address, HashMap<String, String> hashMap)
	{
		mAddress = address;
		mHashMap = hashMap;
	}
	
	public String getAddress() {
		return mAddress;
	}	
	
	/**
	 * True when the reply held at least one key=value pair.
	 */
	public boolean isVersionAvailable()
	{
		return !mHashMap.isEmpty();
	}

	public void setHashMap(HashMap<String, String> infos) {
		this.mHashMap = infos;
	}
	
	public HashMap<String, String> getHashMap() {
		return mHashMap;
	}
	
	/**
	 * get a int value from its key
	 * @param key the key index
	 * @param def default value if the key is not present
	 */
	public int getIntValue(String key, int def)
	{
		String string = mHashMap.get(key);
		if(string != null)
		{
			// A value that is not a plain integer, such as "3a", makes parseInt throw
			// NumberFormatException.
			return Integer.parseInt(string);
		}
		else
		{
			return def;
		}
	}

	public String getName() {
		String string = mHashMap.get("name");
		if(string == null)
		{
			// Falls back to the IP string when the reply has no name key.
			return mAddress;
		}
		else
		{
			return string;
		}
	}
	
	public boolean getBooleanValue(String key, boolean def)
	{
		String string = mHashMap.get(key);
		if(string != null)
		{
			// Only the exact text "yes" is true; "true" or "YES" give false.
			return "yes".equals(string);
		}
		else
		{
			return def;
		}
	}

	public String getStringValue(String key) {
		return mHashMap.get(key);
	}

	public boolean hasH264Support()
	{	
		
		// A missing serverver gives 0, which becomes "0.0.0". The value 66311 (0x010307) becomes
		// "1.3.7", which counts as supporting H.264 even without frame-formats.
		String strVersionServer = Version.getVersionString(getIntValue(SERVERVER, 0));
		if("1.3.7".equals(strVersionServer))
		{
			Log.i(TAG,"Set using video for server "+strVersionServer);
			return true;
		}
		
		// This is a comma list such as "jpeg,h264". Without it the PC offers no h264.
		String string = getStringValue("frame-formats");
		if(string == null)
		{
			return false;
		}
		
		StringTokenizer tokenizer = new StringTokenizer(string,",");
		while(tokenizer.hasMoreTokens())
		{
			String tok = tokenizer.nextToken();
			if("h264".equals(tok))
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasTrackingQuaternion() {
		
		// For example, tracking=3 or any higher number gives true, and a missing key gives 0 and
		// so false.
		return getIntValue(TRACKING,TRACKING_DEFAULT) >= TRACKING_QUATERNION;
	}
	
	public int getTrackingVersion(){
		return getIntValue(TRACKING, TRACKING_DEFAULT);
	}

	public boolean hasSDKContent()
	{
		String string = getStringValue("sdk-content");
		
		// True only for "yes"; a missing key gives false.
		return "yes".equals(string);
	}

	public boolean hasUnlimitedPlay() 
	{
		return getBooleanValue(UNLIMITED_PLAY,false);
	}
}
