package com.beldevex.server.srvapi.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Properties whose keys are enumerated in sorted order, so the bytes a licence signature covers do
 * not depend on hashing.
 */
class SortedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration<Object> keys() {
		List<String> keys = new ArrayList<String>();
		for(Object k : keySet())
			keys.add((String) k);
		Collections.sort(keys);
		return Collections.enumeration(new ArrayList<Object>(keys));
	}
}
