package com.beldevex.server.srvapi;

import java.util.LinkedHashMap;

/**
 * Properties by name.
 */
public class UPMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** A new empty, mutable map. */
	public static <K, V> UPMap empty() {
		return new UPMap();
	}

	public UPMap add(String name, Object value) {
		put(name, value);
		return this;
	}
}
