package com.beldevex.utils;

/**
 * Small null-safe helpers.
 */
public class Utils {

	public static boolean equals(Object a, Object b) {
		return TFUtils.equals(a, b);
	}

	public static boolean isEmptyString(String s) {
		return TFUtils.isEmptyString(s);
	}

	public static Integer asInteger(Object o) {
		return TFUtils.asInteger(o);
	}

	public static Short asShort(Object o) {
		return TFUtils.asShort(o);
	}
}
