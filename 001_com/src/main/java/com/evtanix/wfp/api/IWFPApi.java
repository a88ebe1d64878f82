package com.evtanix.wfp.api;

import com.evtanix.wfp.TMyIssuesEntries;
import com.evtanix.wfp.intf.WFPBox;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.IModeRunning;

import java.util.Map;

public interface IWFPApi extends IModeRunning {
	/**
	 * A file's own default workflow wins; otherwise the default workflow of the reserved default
	 * package is used.
	 */
	Long calculateWfId(Long fileId);

	/**
	 * Workflow a new child of parentId gets from the defaults: the parent's default workflow,
	 * else the default workflow of the reserved default package.
	 */
	Long calculateWfIdFromDefaults(Long parentId);

	/**
	 * Same as the five-argument form with a null start time.
	 */
	WFPApiStateStatusInfo calculateStateAndStatus(
			Long fileId, WFPWorkflow wf, FTFile.State state, boolean isStateSpecified);	
	WFPApiStateStatusInfo calculateStateAndStatus(
			Long fileId, WFPWorkflow wf, FTFile.State state, boolean isStateSpecified, 
			Long startTimeOrNull);
	WFPApiContextTransitions calcContextTransition(Long userId, Long fileId,	WFPWorkflow workflow, WFPStatus status);

	/**
	 * @param prev rows removed by clearMyIssuesRecords; the current user's unread flag and
	 * datetime are kept from them
	 */
	void generateMyIssuesRecords(TMyIssuesEntries.PrevMIE prev, Long fileId, WFPStatus status);
	/**
	 * Removes the file's "My issues" rows and returns them.
	 */
	TMyIssuesEntries.PrevMIE clearMyIssuesRecords(Long fileId);
	
	/**
	 * return actors for given status
	 * @param boxFilter - classes derived from WFPBox, null means no filter
	 */
	Map<Long, WFPBox> calcActors(Long fileId, WFPStatus status, Class boxFilter);
}
