package com.beldevex.server.soap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions a workflow activity offers.
 */
public class ActivityData implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<ActionDescr> m_actionDescrs = new ArrayList<ActionDescr>();

	public List<ActionDescr> getActionDescrs() {
		return m_actionDescrs;
	}

	public void setActionDescrs(List<ActionDescr> actionDescrs) {
		m_actionDescrs = null == actionDescrs ? new ArrayList<ActionDescr>() : actionDescrs;
	}
}
