/*
 * Session request that applies one property name and one GwtVariant value to a list of ids, with a
 * target string alongside. The getters hand back the stored objects themselves, not copies.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.gwtintf.core.GwtSessionRequest;
import com.beldevex.gwtintf.core.GwtVariant;

import java.util.ArrayList;

public class GwtChangeFilesPropertyRequest extends GwtSessionRequest implements
		IsSerializable {
	private String target;
	
	/**
	 * Starts as an empty list, so getIds returns null only after setIds(null). The returned list
	 * is the live field, so adding to it changes the request.
	 */
	private ArrayList<Long> m_idList = new ArrayList<Long>(); 

	private String m_propertyName;
	
	private GwtVariant m_value;

	public ArrayList<Long> getIds() {
		return m_idList;
	}

	public void setIds(ArrayList<Long> arrayList) {
		this.m_idList = arrayList;
	}

	public String getPropertyName() {
		return m_propertyName;
	}

	public void setPropertyName(String property) {
		this.m_propertyName = property;
	}

	public GwtVariant getValue() {
		return m_value;
	}

	public void setValue(GwtVariant value) {
		this.m_value = value;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
