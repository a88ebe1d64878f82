/*
 * Carries a resulting file state and workflow status as a pair of mutable values. Both stay null
 * until their setters are called.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPStatus;
import com.beldevex.server.plugins.kernel.files.FTFile;

public class WFPApiStateStatusInfo {
	private FTFile.State newState;
	private WFPStatus newWfpStatus;
	public void setNewState(FTFile.State newState) {
		this.newState = newState;
	}
	public FTFile.State getNewState() {
		return newState;
	}
	public void setNewWfpStatus(WFPStatus mewWfpStatus) {
		this.newWfpStatus = mewWfpStatus;
	}
	public WFPStatus getNewWfpStatus() {
		return newWfpStatus;
	}
}
