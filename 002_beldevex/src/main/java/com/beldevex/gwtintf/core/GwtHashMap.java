/*
 * A variant that wraps a map from string keys to variants; the map is null until setMap is called.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class GwtHashMap extends GwtVariant implements IsSerializable {
	private HashMap<String, GwtVariant> m_map;

	public HashMap<String, GwtVariant> getMap() {
		return m_map;
	}

	public void setMap(HashMap<String, GwtVariant> map) {
		m_map = map;
	}
	
}
