/*
 * Gathers workflow context for callers: the current and target statuses, allowed transitions,
 * emergency statuses, a new state and several WFPBase references. Every member is a plain setter
 * or getter except setNewWF, which stores a copy.
 */
package com.evtanix.wfp.intf;

import java.util.ArrayList;
import java.util.List;

public class WFPWorkflowContextInfo {
	
	private WFPBase m_newWF;
	private WFPState m_newState;
	private List<WFPTransition> m_allowedTransitions = new ArrayList<WFPTransition>();
	private List<WFPStatus> m_emergencyStatuses = new ArrayList<WFPStatus>();
	private WFPStatus m_status;
	private List<WFPStatus> m_targetStatuses = new ArrayList<WFPStatus>();
	private WFPBase m_wf;
	private WFPBase m_wfp;

	/**
	 * A non-null argument is copied into a new plain WFPBase via copyFrom, so the stored object is
	 * never the caller's instance and never a subclass; null is stored as given.
	 */
	public void setNewWF(WFPBase newWF) {
		if (null == newWF){
			m_newWF = newWF;
		}else{
			WFPBase copy = new WFPBase();
			copy.copyFrom(newWF);
			m_newWF = copy;
		}
	}

	public WFPBase getNewWF() {
		return m_newWF;
	}

	
	public void setNewState(WFPState newState) {
		m_newState = newState;
	}

	public WFPState getNewState() {
		return m_newState;
	}

	public void setStatus(WFPStatus status) {
		m_status = status;
	}

	public WFPStatus getStatus() {
		return m_status;
	}

	public void setTargetStatuses(List<WFPStatus> targetStatuses) {
		m_targetStatuses = targetStatuses;
	}

	public List<WFPStatus> getTargetStatuses() {
		return m_targetStatuses;
	}

	public void setWf(WFPBase wf) {
		m_wf = wf;
	}

	public WFPBase getWf() {
		return m_wf;
	}

	public void setWfp(WFPBase wfp) {
		m_wfp = wfp;
	}

	public WFPBase getWfp() {
		return m_wfp;
	}

	public void setAllowedTransitions(List<WFPTransition> allowedTransitions){
		m_allowedTransitions = allowedTransitions;
	}

	public List<WFPTransition> getAllowedTransitions() {
		return m_allowedTransitions;
	}

	public void setEmergencyStatuses(List<WFPStatus> emergencyStatuses) {
		this.m_emergencyStatuses = emergencyStatuses;
	}

	public List<WFPStatus> getEmergencyStatuses() {
		return m_emergencyStatuses;
	}
	
	
}
