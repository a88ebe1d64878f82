package com.beldevex.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers: null-safe comparison, number conversion, resources, files, text.
 */
public class TFUtils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Null-safe equality; numbers are equal by value, whatever their boxing.
	 */
	public static boolean equals(Object a, Object b) {
		if(a == b)
			return true;
		if(null == a || null == b)
			return false;
		if(a instanceof Number && b instanceof Number)
			return ((Number) a).longValue() == ((Number) b).longValue() && ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return a.equals(b);
	}

	public static boolean isEmptyString(String s) {
		return null == s || s.length() == 0;
	}

	public static void assertTrue(boolean b, String msg) {
		ApiAlgs.assertTrue(b, msg);
	}

	public static void assertNotNull(Object o, String msg) {
		ApiAlgs.assertNotNull(o, msg);
	}

	private static Number asNumber(Object o) {
		if(null == o)
			return null;
		if(o instanceof Number)
			return (Number) o;
		if(o instanceof Boolean)
			return ((Boolean) o).booleanValue() ? 1 : 0;
		String s = o.toString().trim();
		if(s.length() == 0)
			return null;
		if(s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0)
			return Double.valueOf(s);
		return Long.valueOf(s);
	}

	public static Integer asInteger(Object o) {
		Number n = asNumber(o);
		return null == n ? null : (n instanceof Integer ? (Integer) n : Integer.valueOf(n.intValue()));
	}

	public static Long asLong(Object o) {
		Number n = asNumber(o);
		return null == n ? null : (n instanceof Long ? (Long) n : Long.valueOf(n.longValue()));
	}

	public static Short asShort(Object o) {
		Number n = asNumber(o);
		return null == n ? null : (n instanceof Short ? (Short) n : Short.valueOf(n.shortValue()));
	}

	/**
	 * Reads a classpath resource next to the class as UTF-8 text.
	 */
	public static String readResource(Class<?> cls, String name) {
		return ApiAlgs.readResource(cls, name);
	}

	/**
	 * Returns the last lines of a text file, reading only its tail (about nLines*avgLineLen bytes,
	 * more when that is not enough).
	 */
	public static List<String> readLastLinesFromFile(File file, int nLines, int avgLineLen) {
		LinkedList<String> res = new LinkedList<String>();
		if(nLines <= 0 || !file.exists())
			return res;
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				long len = raf.length();
				long chunk = Math.max(1, (long) nLines * Math.max(1, avgLineLen));
				while(true) {
					long start = Math.max(0, len - chunk);
					byte[] buf = new byte[(int) (len - start)];
					raf.seek(start);
					raf.readFully(buf);
					String[] lines = new String(buf, UTF8).split("\r?\n", -1);
					int first = start > 0 ? 1 : 0; // the first line may be cut
					int last = lines.length;
					if(last > first && lines[last - 1].length() == 0)
						last--;
					if(last - first >= nLines || start == 0) {
						res.clear();
						for(int i = Math.max(first, last - nLines); i < last; i++)
							res.add(lines[i]);
						return res;
					}
					chunk *= 2;
				}
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}

	public static void delTree(File dir, boolean deleteRoot) {
		FileAlgs.delTree(dir, deleteRoot);
	}

	public static byte[] stringToBytes(String s) {
		return null == s ? null : s.getBytes(UTF8);
	}

	public static String bytesToString(byte[] b) {
		return null == b ? null : new String(b, UTF8);
	}

	@SuppressWarnings("rawtypes")
	public static List list(Object... elements) {
		return null == elements ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(elements));
	}

	/**
	 * Turns a name, value, name, value ... sequence into an ordered map.
	 */
	public static Map<String, Object> arrayToMap(Object[] namesValues) {
		if(namesValues.length % 2 != 0)
			throw new IllegalArgumentException("names and values must come in pairs");
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		for(int i = 0; i < namesValues.length; i += 2) {
			Object n = namesValues[i];
			res.put(n instanceof IName ? ((IName) n).getName() : (String) n, namesValues[i + 1]);
		}
		return res;
	}
}
