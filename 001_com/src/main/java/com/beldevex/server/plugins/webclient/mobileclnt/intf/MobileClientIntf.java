/*
 * Checks the description a mobile client sends against one required android version held in a
 * mutable static field. validateClient splits the text into comma-separated name:number pairs and
 * compares the android entry with CLIENT_ANDROID_VERSION, which setMinAndroidVersion replaces for
 * every later caller.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.intf;

import java.util.HashMap;
import java.util.Map;

public class MobileClientIntf {
	public static final String CLIENT_ANDROID_KEY = "android";
	public static int CLIENT_ANDROID_VERSION = 1; 
	
	public static void setMinAndroidVersion(int ver)
	{
		CLIENT_ANDROID_VERSION = ver;
	}
	
	public static void validateClient(String clientInfo)
	{
		Map<String, Integer> funcs = new HashMap<String, Integer>();
		// A null description passes with no check at all.
		if( null == clientInfo ){
			return;
		}
		for(String v: clientInfo.split(",")){
			String[] pair = v.split(":");
			if( pair.length != 2 ){
				throw new RuntimeException("Incorrect function version syntax: "+v);
			}
			try {
				funcs.put(pair[0], Integer.parseInt(pair[1]));
			} catch (NumberFormatException e) {
				throw new RuntimeException("Incorrect version syntax: "+pair[1]);
			}
		}
		if(!funcs.containsKey(CLIENT_ANDROID_KEY)){
			throw new EUnknownClient();
		}else{
			int androidVer = funcs.get(CLIENT_ANDROID_KEY);
			// The match must be exact: with the required value 3, "android:2" throws
			// EClientNotSupportedAnymore, "android:4" throws EClientNotYetSupported, and only
			// "android:3" passes.
			if( androidVer < CLIENT_ANDROID_VERSION)
				throw new EClientNotSupportedAnymore();
			else if(androidVer > CLIENT_ANDROID_VERSION)
				throw new EClientNotYetSupported();
		}
	}
}
