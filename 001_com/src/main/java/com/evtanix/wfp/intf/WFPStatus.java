/*
 * Describes one status node of a workflow, holding its WFPState and issue-list entries, the users
 * to notify, an icon key, an importance, conditions and an x/y position. addRules registers
 * validation rules on a shared OVValidator, and the other members are plain get/set pairs. The
 * list setters store the given reference directly, so the caller and this object share that list
 * afterwards.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVRuleMHV;
import com.evtanix.wfp.validation.OVValidator;

import java.util.ArrayList;
import java.util.List;

public class WFPStatus extends WFPBase{

	/**
	 * This is not final, so reassigning it changes the starting importance of every status created
	 * afterwards; existing statuses keep their own value.
	 */
	public static int DEFAULT_IMPORTANCE = 500;
	
	private WFPState m_state;
	List<WFPMyIssuesEntry> m_myIssuesEntries = new ArrayList<WFPMyIssuesEntry>();
	List<WFPFieldRef> m_notifiedUsers = new ArrayList<WFPFieldRef>();
	
	private String m_iconKey;
	private int m_importance = DEFAULT_IMPORTANCE;
	private List<WFPCondition> m_conditions = new ArrayList<WFPCondition>();
	private int m_x;
	private int m_y;
	
	public static final String KEY_STATE = "state";
	public static final String KEY_myIssuesEntries = "myIssuesEntries";
	public static final String KEY_notifiedUsers = "notifiedUsers";
	public static final String KEY_iconKey = "iconKey";
	
	/**
	 * Rules are registered only for these four keys; conditions, importance and the coordinates
	 * get none here.
	 */
	public static void addRules(OVValidator ov){
		ov.addRule(WFPStatus.class, KEY_STATE, new OVRuleMHV());
		ov.addRule(WFPStatus.class, KEY_myIssuesEntries, new OVRuleMHV());
		ov.addRule(WFPStatus.class, KEY_notifiedUsers, new OVRuleMHV());
		ov.addRule(WFPStatus.class, KEY_iconKey, new OVRuleMapRef(2, "icons"));
	}
	
	public void setState(WFPState v){
		m_state = v;
	}
	
	public WFPState getState(){
		return m_state;
	}

	public List<WFPMyIssuesEntry> getMyIssuesEntries() {
		return m_myIssuesEntries;
	}

	public void setMyIssuesEntries(List<WFPMyIssuesEntry> myIssuesEntries) {
		this.m_myIssuesEntries = myIssuesEntries;
	}

	public List<WFPFieldRef> getNotifiedUsers() {
		return m_notifiedUsers;
	}

	public void setNotifiedUsers(List<WFPFieldRef> notifiedUsers) {
		this.m_notifiedUsers = notifiedUsers;
	}

	public void setIconKey(String iconKey) {
		this.m_iconKey = iconKey;
	}

	public String getIconKey() {
		return m_iconKey;
	}
	
	public void setConditions(List<WFPCondition> conditions) {
		this.m_conditions = conditions;
	}

	public List<WFPCondition> getConditions() {
		return m_conditions;
	}

	public void setX(int x) {
		this.m_x = x;
	}

	public int getX() {
		return m_x;
	}

	public void setY(int y) {
		this.m_y = y;
	}

	public int getY() {
		return m_y;
	}

	public int getImportance() {
		return m_importance;
	}

	public void setImportance(int importance) {
		m_importance = importance;
	}
	
}
