/*
 * Serializable variant value that carries one GwtActionDescr, a name and data string pair, for GWT
 * RPC transfer.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtActivityCommand extends GwtVariant implements IsSerializable {

	private GwtActionDescr m_actionDescr;

	public GwtActionDescr getActionDescr() {
		return m_actionDescr;
	}

	public void setActionDescr(GwtActionDescr descr) {
		m_actionDescr = descr;
	}

}
