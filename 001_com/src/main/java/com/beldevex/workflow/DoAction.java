/*
 * Result that tells doActionCycle to run the given action against the given activity next.
 */
package com.beldevex.workflow;

public class DoAction implements IActivityResult {
	
	public DoAction(Activity activity, Action action) {
		super();
		m_activity = activity;
		m_action = action;
	}

	protected Activity m_activity;
	protected Action m_action;
	
	public Action getAction() {
		return m_action;
	}

	public void setAction(Action action) {
		m_action = action;
	}

	public Activity getActivity() {
		return m_activity;
	}

	public void setActivity(Activity activity) {
		m_activity = activity;
	}
}
