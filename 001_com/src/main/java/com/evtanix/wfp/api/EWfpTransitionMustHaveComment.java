/*
 * Unchecked exception thrown when a transition requires a comment and none was supplied.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPTransition;

public class EWfpTransitionMustHaveComment extends RuntimeException{
	public EWfpTransitionMustHaveComment(WFPTransition tr) {
		super("Transition '"+tr.getKey()+"' must have comment");
	}
}
