/*
 * Packs the app's dotted version name into one int, with a byte each for major, minor and
 * subminor, and unpacks such an int back to text. Scanner sends the packed app version as
 * clientver, and Server unpacks a PC's serverver with it.
 */
package com.mivonor.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.StringTokenizer;

public class Version {
	
	private static final String TAG = "Version";
	

	/**
	 * A NameNotFoundException is rethrown as a RuntimeException.
	 */
	public static String getVersionString(Context context) {
		String result;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			// should not happen since retrieving the package name from the application
			// should always be ok
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * return version to number
	 * @param context
	 */
	public static int getVersionInt(Context context)
	{	
		String versionString = getVersionString(context);
		
		StringTokenizer tokenizer = new StringTokenizer(versionString,".");
		// Needs at least two numeric parts: "2" alone throws NoSuchElementException, "1.3" gives
		// subminor 0, and a fourth part is ignored.
		int major = Integer.valueOf(tokenizer.nextToken());
		int minor = Integer.valueOf(tokenizer.nextToken());
		int subminor;
		if(tokenizer.hasMoreTokens())
		{
			subminor = Integer.valueOf(tokenizer.nextToken());
		}
		else
		{
			subminor = 0;
		}
		int version = getVersionFromParts(major, minor, subminor);
		Log.i(TAG, "version string="+versionString+" int="+version);
		return version;
	}
	
	/**
	 * For example, 1, 3, 7 gives 65536 + 768 + 7 = 66311 (0x010307). Only the low 8 bits of each
	 * part are kept, so 256 packs as 0.
	 */
	public static int getVersionFromParts(int major,int minor,int subminor)
	{
		//mask to support up to 255 min and major version
		return ((major & 0xFF) << 16) + ((minor & 0xFF) << 8) + (subminor & 0xFF); 
	}

	public static String getVersionString(int version) {
		// Major is not masked. For 66311: 66311 >> 16 = 1, (66311 >> 8) & 0xFF = 259 & 255 = 3,
		// and 66311 & 0xFF = 7, giving "1.3.7".
		int major = version >> 16;
		int minor = (version >> 8) & 0xFF;
		int subminor = version & 0xFF;
		
		return major+"."+minor+"."+subminor;
	}
}
