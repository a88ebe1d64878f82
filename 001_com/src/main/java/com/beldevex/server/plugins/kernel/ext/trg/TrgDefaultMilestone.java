/*
 * Pre-processing trigger for issues and requirements that fills in an empty milestone. If the
 * direct parent is a milestone, that milestone's id is used. Otherwise the milestone is copied
 * from the supertask, or from the parent when there is no supertask, but only if that file is
 * open, waiting or not started. Nothing is done when the milestone was set in this change or the
 * file is closed.
 */
package com.beldevex.server.plugins.kernel.ext.trg;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;

public class TrgDefaultMilestone implements IFileTriggers.IFileTrigger {

	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		// An explicit milestone edit in this change always wins, even when it clears the value.
		if(data.getChangedFields().contains(TFileWorkflow.milestone_id.getName())) return;
		
		if(FTFile.State.fromDbValue(data.getFieldData(TFile.state)).equals(FTFile.State.CLOSED)) return;
		
		if(null == data.getFieldData(TFileWorkflow.milestone_id)) {
			IFileData parentData = data.getParent();
			
			// Filing a task directly under a milestone makes that milestone its own.
			if(FTMilestone.class.getName().equals(parentData.getFiletype().getName())) {
				data.setFieldData(TFileWorkflow.milestone_id, parentData.getFieldData(TFile.id));
			}else {
				// The supertask takes priority over the folder parent as the source to inherit
				// from.
				Long effectiveParentId = (Long) data.getFieldData(TFileWorkflow.supertask_id);
				if(null == effectiveParentId) effectiveParentId = (Long) parentData.getFieldData(TFile.id);
				if(null == effectiveParentId) return;
				IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
				Object []parentFields = gen.getFileFields(effectiveParentId, TFile.state, TFileWorkflow.milestone_id);
				FTFile.State parentStatus = FTFile.State.fromDbValue(parentFields[0]);

				// Both elements come from the getFileFields call, in the order requested: element
				// 0 is the state and element 1 is the milestone. A closed source passes nothing
				// on.
				if(null != parentFields[1] && 
						(FTFile.State.OPEN.equals(parentStatus) || FTFile.State.WAITING.equals(parentStatus) || FTFile.State.NOT_STARTED.equals(parentStatus))
						) {
					data.setFieldData(TFileWorkflow.milestone_id, parentFields[1]);
				}
			}				
			
		}
	}

	public IFileTriggers.IFTFilter getFilter() {
		return TrgHelper.getActiveFilesFilter();
	}

	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_PROCESSING;
	}

}
