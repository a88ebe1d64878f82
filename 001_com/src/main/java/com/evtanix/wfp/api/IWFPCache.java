/*
 * Contract for a lookup service over workflow packages. It maps package file ids to packages,
 * package ids to script methods and storing file ids, and status ids to statuses together with
 * their workflow. Callers obtain the registered implementation through Helper, which asks ApiStack
 * for this interface. Failed lookups are signalled by the nested unchecked exceptions or by
 * EWFPStatusNotFound, and the status-for-issue lookup comes in a null-returning and a throwing
 * form.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.evtanix.wfp.scripts.WFPScriptMethods;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;
import java.util.List;

public interface IWFPCache {
	@SuppressWarnings("serial")
	public static class EWFPNotFound extends RuntimeException {
		EWFPNotFound(Long id) {
			super(MessageFormat.format( "Workflow package with id = {0} not found", id));
		}
	}
	
	/**
	 * Pairs a status with the workflow that contains it, so a single status lookup also yields its
	 * workflow.
	 */
	static class WfStatus {
		public final WFPWorkflow wf;
		public final WFPStatus status;
		public WfStatus(WFPWorkflow wf, WFPStatus status) {
			this.wf = wf;
			this.status = status;
		}
	}

	@SuppressWarnings("serial")
	public static class EWorkflowNotFound extends RuntimeException {
		EWorkflowNotFound(Long id) {
			super(MessageFormat.format( "Workflow with id = {0} not found", id));
		}
	}

	void refreshWFP(Object a_isActive, Long id, WFP wfp);
	
	WFPWorkflow getWorkflowById(Long id) throws EWorkflowNotFound;

	List<Long> getWFPFileIds();

	WFP getWFPByFileId(Long wfpFileId) throws EWFPNotFound;
	
	WFPScriptMethods getWFPScriptMethods(Long wfpId) throws EWFPNotFound;

	Long getFileIdByWFPId(Long wfpId) throws EWorkflowNotFound;

	WFPWorkflow getDefaultWorkflow();
	
	void loadWFPLocalizations();

	int getImportanceByStatusId(Long statusId);

	WFPStatus getStatusById(Long statusId) throws EWFPStatusNotFound;

	WFPStatus getStatusById(WFPWorkflow wf, Long statusId)
			throws EWFPStatusNotFound;

	int getActiveWFCount();

	/**
	 * In WFPCache this throws where queryWfStatus would return null, that is, when the issue lacks
	 * workflow or status fields.
	 */
	WfStatus getWfStatus(Long issueId) throws IllegalArgumentException;

	WfStatus queryWfStatus(Long issueId);

	public static class Helper {
		public static IWFPCache getCache() {
			return (IWFPCache)ApiStack.getInterface(IWFPCache.class);
		}
	}

}
