/*
 * Compile-time constants holding the server's major, minor and build numbers, a release flag and
 * build-date strings.
 */
package com.beldevex.server;

public class StringUtils {

	public static final int MAJOR_NUMBER = 22;
	public static final int MINOR_NUMBER = 0;
	public static final int BUILD_NUMBER = 2746;
	public static final boolean RELEASE = true;
	public static final String BUILD_DATE = "20170529";
	public static final String LAST_MAJOR_DATE = "20170517";
}
