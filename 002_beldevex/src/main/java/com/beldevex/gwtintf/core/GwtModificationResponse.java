/*
 * A response that carries a map from string keys to long ids; getIdMap returns the live map, which
 * starts empty and has no setter.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;

public class GwtModificationResponse extends GwtBasicResponse implements IsSerializable {
	private static final long serialVersionUID = 362230039167345970L;

	public Map<String, Long> getIdMap() {
		return m_idMap;
	}

	Map<String, Long> m_idMap = new HashMap<String, Long>();	
	
}
