/*
 * Response mapping string keys to long ids, starting empty; PropertiesSequence lists idMap as its
 * only serialized property.
 */
package com.beldevex.server.soap;

import com.beldevex.soap.PropertiesSequence;

import java.util.HashMap;
import java.util.Map;

@PropertiesSequence(sequence = {"idMap"})
public class ModificationResponse extends BasicResponse {
	Map<String, Long> m_idMap = new HashMap<String, Long>();

	public Map<String, Long> getIdMap() {
		return m_idMap;
	}

	public void setIdMap(Map<String, Long> idMap) {
		m_idMap = idMap;
	}

}
