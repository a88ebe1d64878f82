/*
 * Unchecked exception for a refused move. One constructor covers an ordinary transition, the other
 * an emergency jump straight to a status; MessageFormat renders each argument.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPTransition;

import java.text.MessageFormat;

public class EWfpTransitionIsNotAllowed extends RuntimeException {
	public EWfpTransitionIsNotAllowed(WFPTransition tr) {
		super(MessageFormat.format( "Transition {0} is not allowed", tr));
	}
	public EWfpTransitionIsNotAllowed(WFPStatus st) {
		super(MessageFormat.format( "Emergency transition to status {0} is not allowed", st));
	}
}
