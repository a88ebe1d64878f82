package com.evtanix.wfp.api;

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
	 * Same as the five-argument form with a null start time.
	 */
	WFPApiStateStatusInfo calculateStateAndStatus(
			Long fileId, WFPWorkflow wf, FTFile.State state, boolean isStateSpecified);	
	WFPApiStateStatusInfo calculateStateAndStatus(
			Long fileId, WFPWorkflow wf, FTFile.State state, boolean isStateSpecified, 
			Long startTimeOrNull);
	WFPApiContextTransitions calcContextTransition(Long userId, Long fileId,	WFPWorkflow workflow, WFPStatus status);

	void generateMyIssuesRecords(Long fileId, WFPStatus status);
	void clearMyIssuesRecords(Long fileId);
	
	/**
	 * return actors for given status
	 * @param boxFilter - classes derived from WFPBox, null means no filter
	 */
	Map<Long, WFPBox> calcActors(Long fileId, WFPStatus status, Class boxFilter);
}
