/*
 * An ordered list of activities under one owning Activity; it supplies the first and following
 * activities for IntoBranch and ExecuteNext, and forwards key checks to its owner.
 */
package com.beldevex.workflow;

import com.beldevex.utils.INamedTreeNode;

import java.util.ArrayList;

public class Branch extends INamedTreeNode.NamedTreeNode {
	
	ArrayList<Activity> m_activities = new ArrayList<Activity>();
	
	protected String m_key;

	public Branch() {
		super();
	}

	@Override
	public Activity getParent() {
		return (Activity) super.getParent();
	}

	public Activity getFirstActivity() {
		if (0==m_activities.size())
			return null;
		return m_activities.get(0);
	}

	/**
	 * Null after the last activity marks the end of the branch; an activity that is not in the
	 * list throws EActivityNotInBranch.
	 */
	public Activity getNextActivity(Activity act) {
		int idx = m_activities.indexOf(act);
		if (-1 == idx)
			throw new Err.EActivityNotInBranch(act, this);
		if (idx == m_activities.size() - 1)
			return null;
		return m_activities.get(idx + 1);
	}
	
	public Activity addActivity(Activity activity) throws Err.EKeyExists {
		// The key is checked before the add, so a duplicate key leaves both the branch and the
		// activity unchanged.
		checkKey(activity.getKey(), activity);
		m_activities.add(activity);
		activity.setParent(this);
		return activity;
	}
	
	public Activity endBranch() {
		return getParent();
	}

	protected void checkKey(String key, Activity activity) throws Err.EKeyExists{
		getParent().checkKey(key, activity);
	}

	public String getKey() {
		return m_key;
	}

	public void setKey(String key) {
		m_key = key;
		setLocalTreeNodeName(key);
	}

}
