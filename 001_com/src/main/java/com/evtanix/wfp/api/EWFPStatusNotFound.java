/*
 * Unchecked exception for a status id that cannot be resolved. One constructor also names the
 * workflow searched, the other gives only the id.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPWorkflow;

import java.text.MessageFormat;

public class EWFPStatusNotFound extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Reads wf.getName(), so wf must not be null.
	 */
	public EWFPStatusNotFound(WFPWorkflow wf, Long statusId) {
		super(MessageFormat.format( "Status with id={0} not found for workflow {1}", statusId, wf.getName()));
	}
	
	public EWFPStatusNotFound(Long statusId) {
		super(MessageFormat.format( "Status with id={0} not found", statusId));
	}
}
