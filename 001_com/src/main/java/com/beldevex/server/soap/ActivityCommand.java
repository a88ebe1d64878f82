package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * The action a user chose on a workflow activity.
 */
public class ActivityCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	private ActionDescr m_actionDescr;

	public ActionDescr getActionDescr() {
		return m_actionDescr;
	}

	public void setActionDescr(ActionDescr actionDescr) {
		m_actionDescr = actionDescr;
	}
}
