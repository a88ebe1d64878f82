/*
 * Signals that a file's workflow actor_state field may be changed only by the system, not by a
 * caller.
 */
package com.evtanix.wfp.api;

import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.EFiles;

public class EWfpActorStateFieldMayNotBeChanged extends EFiles.EFieldMayBeModifiedBySystemOnly {

	public EWfpActorStateFieldMayNotBeChanged() {
		super(TFileWorkflow.actor_state);
	}
		
}
