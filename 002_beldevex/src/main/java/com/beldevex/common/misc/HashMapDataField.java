/*
 * A DataField of CUSTOM type whose content is a map of named GwtVariant entries rather than a
 * plain value.
 */
package com.beldevex.common.misc;

import com.beldevex.commands.DataField;
import com.beldevex.gwtintf.core.GwtVariant;

import java.util.HashMap;

public class HashMapDataField extends DataField {
	HashMap<String, GwtVariant> m_map;

	public HashMap<String, GwtVariant> getMap() {
		return m_map;
	}

	public void setMap(HashMap<String, GwtVariant> map) {
		this.m_map = map;
	}

	/**
	 * Leaves the map null, so isNull is true until setMap is called.
	 */
	public HashMapDataField() {
		super(null, Type.CUSTOM);
	}

	private static final long serialVersionUID = 2L;

	public HashMapDataField(HashMap<String, GwtVariant> map) {
		super(null, Type.CUSTOM);
		m_map = map;
	}
	
	@Override
	public boolean isNull() {
		// Null means no map is set; an empty map still counts as not null.
		return m_map == null;
	}

}
