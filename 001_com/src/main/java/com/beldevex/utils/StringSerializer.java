package com.beldevex.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import net.sf.sojo.interchange.json.JsonSerializer;

/**
 * Turns objects into strings and back. The JSON form carries class hints, so beans come back as
 * their own classes; plain maps, lists, strings and numbers come back as such.
 * <p>
 * Objects implementing {@link IAfterDeserialization} are told when they have been read.
 */
public class StringSerializer {

	/** JSON of plain old Java objects with class hints. */
	public static final String FORMAT_POJOJA = "pojoja";

	private static final String FORMAT_SEPARATOR = ":";

	/**
	 * Implemented by objects that complete their state after they have been deserialised.
	 */
	public interface IAfterDeserialization {
		void afterDeserialization();
	}

	public static String Object2JSON(Object o) {
		try {
			Object res = new JsonSerializer().serialize(o);
			return null == res ? null : res.toString();
		} catch (RuntimeException e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T JSON2Object(String json) {
		if(null == json)
			return null;
		Object res = new JsonSerializer().deserialize(json, null);
		callAfterDeserialization(res, new IdentityHashMap<Object, Object>());
		return (T) res;
	}

	/**
	 * Writes the object in the format; the format name is kept at the start of the string, so
	 * {@link #string2Object(String)} needs no format.
	 */
	public static String object2String(Serializable o, String format) {
		return format + FORMAT_SEPARATOR + rawObject2String(o, format);
	}

	/**
	 * Writes the object in the format without the format name.
	 */
	public static String rawObject2String(Object o, String format) {
		checkFormat(format);
		return Object2JSON(o);
	}

	public static <T> T string2Object(String s) {
		if(null == s)
			return null;
		int i = s.indexOf(FORMAT_SEPARATOR);
		if(i <= 0)
			throw new IllegalArgumentException("No format in serialized string");
		return rawString2Object(s.substring(i + 1), s.substring(0, i));
	}

	public static <T> T rawString2Object(String s, String format) {
		checkFormat(format);
		return JSON2Object(s);
	}

	private static void checkFormat(String format) {
		if(!FORMAT_POJOJA.equals(format))
			throw new IllegalArgumentException("Unknown serialization format: " + format);
	}

	/**
	 * Calls {@link IAfterDeserialization#afterDeserialization()} on the read objects, the inner ones
	 * first.
	 */
	private static void callAfterDeserialization(Object o, IdentityHashMap<Object, Object> seen) {
		if(null == o || seen.containsKey(o))
			return;
		seen.put(o, o);
		if(o instanceof Map) {
			for(Object v : ((Map<?, ?>) o).values())
				callAfterDeserialization(v, seen);
		} else if(o instanceof Collection) {
			for(Object v : (Collection<?>) o)
				callAfterDeserialization(v, seen);
		} else if(o instanceof Object[]) {
			for(Object v : (Object[]) o)
				callAfterDeserialization(v, seen);
		} else if(!isSimple(o)) {
			for(Class<?> c = o.getClass(); null != c && c != Object.class; c = c.getSuperclass()) {
				for(java.lang.reflect.Field f : c.getDeclaredFields()) {
					if(java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
						continue;
					try {
						f.setAccessible(true);
						callAfterDeserialization(f.get(o), seen);
					} catch (Exception e) {
						// fields that can't be read hold no deserialised beans of ours
					}
				}
			}
		}
		if(o instanceof IAfterDeserialization)
			((IAfterDeserialization) o).afterDeserialization();
	}

	private static boolean isSimple(Object o) {
		return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character
				|| o instanceof java.util.Date || o instanceof Enum || o.getClass().getName().startsWith("java.");
	}
}
