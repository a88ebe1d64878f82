/*
 * Keeps a list of WFP definitions and can append a reduced copy of one.
 */
package com.evtanix.wfp.intf;

import java.util.ArrayList;
import java.util.List;

public class WFPWorkflows extends WFPBase{
	
	private List<WFP> m_workflows = new ArrayList<WFP>();

	
	public void setWorkflows(List<WFP> workflows) {
		m_workflows = workflows;
	}

	public List<WFP> getWorkflows() {
		return m_workflows;
	}
	
	/**
	 * Builds the copy level by level, the WFP, then each workflow, then each status, each time via
	 * copyFrom into a new object. Statuses are keyed by their own getKey, and no transitions are
	 * put into the copy here.
	 */
	public void putRestrictedWFP(WFP src) {
		WFP wfp = new WFP();
		wfp.copyFrom(src);

		for (WFPWorkflow srcWf : src.getWorkflows().values()){
			WFPWorkflow wf = new WFPWorkflow();
			wf.copyFrom(srcWf);
			
			
			for (WFPStatus srcStatus : srcWf.getStatuses().values()){
				WFPStatus status = new WFPStatus();
				status.copyFrom(srcStatus);
				wf.getStatuses().put(status.getKey(), status);
			}
			
			wfp.getWorkflows().put(wf.getKey(), wf);
			
		}
		
		m_workflows.add(wfp);
		
	}

}
