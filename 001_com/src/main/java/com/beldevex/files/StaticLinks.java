/*
 * Builds link strings for a file from an application base URL. The Long overloads pass toString to
 * the String ones, so a null Long throws NullPointerException.
 */
package com.beldevex.files;

public class StaticLinks {

	
	public static String create(String appBaseUrl, Long fileId) {
		return create(appBaseUrl, fileId.toString());
	}

	public static String create(String appBaseUrl, String fileId) {
		// Adds no slash, so the base is used exactly as given.
		return appBaseUrl + "#!" + fileId;
	}

	public static String createPrintable(String appBaseUrl, Long fileId) {
		return createPrintable(appBaseUrl, fileId.toString());
	}

	public static String createPrintable(String appBaseUrl, String fileId) {
		// Only one trailing slash is removed: "app/" with id 42 gives "app/ps?f=42".
		if (appBaseUrl.endsWith("/")) // cut '/' at end
			appBaseUrl = appBaseUrl.substring(0, appBaseUrl.length() - 1);
		return appBaseUrl + "/ps?f=" + fileId;
	}
}
