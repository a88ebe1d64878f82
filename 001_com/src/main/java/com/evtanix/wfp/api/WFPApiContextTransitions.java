/*
 * Holds the transitions and the emergency target statuses permitted in some context. Both are
 * lists that start empty and are replaced wholesale by the setters.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPTransition;

import java.util.ArrayList;
import java.util.List;

public class WFPApiContextTransitions {
	private List<WFPTransition> m_allowedTransitions = new ArrayList<WFPTransition>();
	private List<WFPStatus> m_allowedEmergencyStatuses = new ArrayList<WFPStatus>();

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes show through
     * the getter.
     */
    public void setAllowedTransitions(List<WFPTransition> allowedTransitions) {
		m_allowedTransitions = allowedTransitions;
	}
    
    public List<WFPTransition> getAllowedTransitions() {
		return m_allowedTransitions;
	}
    
    public void setAllowedEmergencyStatuses(List<WFPStatus> allowedEmergencyStatuses) {
		m_allowedEmergencyStatuses = allowedEmergencyStatuses;
	}

    public List<WFPStatus> getAllowedEmergencyStatuses() {
		return m_allowedEmergencyStatuses;
	}

}
