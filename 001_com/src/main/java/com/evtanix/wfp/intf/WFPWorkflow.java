/*
 * Models a workflow as string-keyed maps of statuses and transitions, plus group keys for
 * emergency transitions and the status keys chosen for each of the four WFPState kinds.
 * ggetCollections exposes the two maps under the same names that addRules and WFPTransition pass
 * to OVRuleMapRef. addRules ties each of the four state-mapping keys to the statuses map.
 * queryStatusForInProgress turns the stored in-progress key into the WFPStatus it names.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVRuleMHV;
import com.evtanix.wfp.validation.OVValidator;
import com.beldevex.utils.IPropSerializabe;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WFPWorkflow extends WFPBase implements IPropSerializabe{
	
	private Map<String, WFPStatus> m_statuses = new HashMap<String, WFPStatus>();
	private Map<String, WFPTransition> m_transitions = new HashMap<String, WFPTransition>();
	private Set<String> m_emergencyTransitionGroupKeys = new HashSet<String>();
	/**
	 * Each of these four holds a key into m_statuses, not a WFPStatus; nothing in this class
	 * checks that the key exists, which is left to the validator rules.
	 */
	private String m_statusForInactive;
	private String m_statusForInProgress;
	private String m_statusForWaiting;
	private String m_statusForCompleted;

	public static final String KEY_STATUSES = "statuses";
	public static final String KEY_TRANSITIONS = "transitions";
	public static final String KEY_statusForInactive = "statusForInactive";
	public static final String KEY_statusForInProgress = "statusForInProgress";
	public static final String KEY_statusForWaiting = "statusForWaiting";
	public static final String KEY_statusForCompleted = "statusForCompleted";
	
	@Override
	public Map<String,Map> ggetCollections() {
		// A fresh map is built on every call, but its values are the live status and transition
		// maps, so edits made through it change this workflow.
		Map<String,Map> res = new HashMap<String, Map>();
		res.put(KEY_STATUSES, m_statuses);
		res.put(KEY_TRANSITIONS, m_transitions);
		return res;
	}
	public static void addRules(OVValidator ov){
		ov.addRule(WFPWorkflow.class, KEY_STATUSES, new OVRuleMHV());
		ov.addRule(WFPWorkflow.class, KEY_TRANSITIONS, new OVRuleMHV());
		OVRuleMapRef.addToValidator(ov, WFPWorkflow.class, KEY_statusForInactive, false, 0, KEY_STATUSES);
		OVRuleMapRef.addToValidator(ov, WFPWorkflow.class, KEY_statusForInProgress, false, 0, KEY_STATUSES);
		OVRuleMapRef.addToValidator(ov, WFPWorkflow.class, KEY_statusForWaiting, false, 0, KEY_STATUSES);
		OVRuleMapRef.addToValidator(ov, WFPWorkflow.class, KEY_statusForCompleted, false, 0, KEY_STATUSES);
	}

	public Map<String, WFPStatus> getStatuses() {
		return m_statuses;
	}

	public void setStatuses(Map<String, WFPStatus> statuses) {
		m_statuses = statuses;
	}

	public void setTransitions(Map<String, WFPTransition> transitions) {
		m_transitions = transitions;
	}

	public Map<String, WFPTransition> getTransitions() {
		return m_transitions;
	}

	public void setEmergencyTransitionGroupKeys(Set<String> emergencyTransitionGroupKeys) {
		m_emergencyTransitionGroupKeys  = emergencyTransitionGroupKeys;
	}

	public Set<String> getEmergencyTransitionGroupKeys() {
		return m_emergencyTransitionGroupKeys;
	}

	public void setStatusForInactive(String v) {
		m_statusForInactive = v;
	}

	public String getStatusForInactive() {
		return m_statusForInactive;
	}

	public void setStatusForInProgress(String v) {
		m_statusForInProgress = v;
	}

	public String getStatusForInProgress() {
		return m_statusForInProgress;
	}

	public WFPStatus queryStatusForInProgress() {
		// Yields null when the stored key has no entry in m_statuses, as when it was never set.
		return m_statuses.get(m_statusForInProgress);
	}
	
	public void setStatusForWaiting(String v) {
		m_statusForWaiting = v;
	}

	public String getStatusForWaiting() {
		return m_statusForWaiting;
	}

	public void setStatusForCompleted(String v) {
		m_statusForCompleted = v;
	}

	public String getStatusForCompleted() {
		return m_statusForCompleted;
	}

}
