/*
 * Unchecked exception thrown when a transition needs a new assignee but none was given.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPTransition;

public class EWfpTransitionMustHaveAssignee extends RuntimeException{
	public EWfpTransitionMustHaveAssignee(WFPTransition tr) {
		super("Transition '"+tr.getKey()+"' must have new assignee");
	}

}
