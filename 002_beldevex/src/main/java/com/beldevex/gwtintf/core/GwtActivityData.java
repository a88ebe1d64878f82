/*
 * Variant value holding a list of GwtActionDescr name and data pairs; the list starts empty, so
 * getActionDescrs returns non-null unless setActionDescrs is given null.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class GwtActivityData extends GwtVariant implements IsSerializable {
	protected ArrayList<GwtActionDescr> m_actionDescrs = new ArrayList<GwtActionDescr>();

	public ArrayList<GwtActionDescr> getActionDescrs() {
		return m_actionDescrs;
	}

	public void setActionDescrs(ArrayList<GwtActionDescr> descrs) {
		m_actionDescrs = descrs;
	}

}
