/*
 * A serializable operation that holds a target variant, an id variant and a property map from
 * string names to variants; the target and id stay null until set.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class GwtOperation implements IsSerializable {
	
	private static final long serialVersionUID = 3127245240582201381L;

	public GwtVariant getId() {
		return m_id;
	}

	public void setId(GwtVariant id) {
		m_id = id;
	}

	public GwtVariant getTarget() {
		return m_target;
	}

	public void setTarget(GwtVariant target) {
		m_target = target;
	}

	/**
	 * Returns the live map, which starts empty, so properties can be put into it directly without
	 * calling setProps.
	 */
	public HashMap<String, GwtVariant> getProps() {
		return m_props;
	}

	public void setProps(HashMap<String, GwtVariant> props) {
		m_props = props;
	}

	GwtVariant m_target;
	GwtVariant m_id;
	HashMap<String, GwtVariant> m_props = new HashMap<String, GwtVariant>();
	
	public static final String PROP_ID = "id";
		
}
