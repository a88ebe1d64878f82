/*
 * A session request that carries a list of operations along with a parent id, a parent-of id and
 * an application base URL string.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class GwtModificationRequest extends GwtSessionRequest implements IsSerializable {
	
	public long getParentOf() {
		return m_parentOf;
	}

	public void setParentOf(long parentOf) {
		m_parentOf = parentOf;
	}

	private static final long serialVersionUID = 3578056678812740935L;

	/**
	 * Returns the live list, which starts empty, so callers can append operations to it directly.
	 */
	public ArrayList<GwtOperation> getOperations() {
		return m_opList;
	}

	public void setOperations(ArrayList<GwtOperation> opList) {
		m_opList = opList;
	}

	long m_parentId;
	long m_parentOf;
	String m_appBaseUrl;
	/**
	 * The ids default to zero and the URL to null until they are set.
	 */
	ArrayList<GwtOperation> m_opList = new ArrayList<GwtOperation>();

	public long getParentId() {
		return m_parentId;
	}

	public void setParentId(long parentId) {
		m_parentId = parentId;
	}

	public String getAppBaseUrl() {
		return m_appBaseUrl;
	}

	public void setAppBaseUrl(String baseUrl) {
		this.m_appBaseUrl = baseUrl;
	}
	
}
