/*
 * Moves existing file records onto the workflow model, one filetype header at a time. It first
 * unloads every filetype. Then, for each header whose flags have bit 0x20 set, it reads each
 * file's id, state and actor state. It writes the default workflow id and a status derived from
 * that state pair into the file's workflow row. When bit 0x40 is also set and the file is in
 * process, it generates my-issues records for that status. The default workflow and the interfaces
 * are fetched once and shared across all headers.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPStateHelper;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeader;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.Iterator;

public class Upg_111222_UpgradeFields extends DataPreparationProcedure {
	
	/**
	 * Upgrade all files of filetypes flagged 0x20:
	 * 1. Assign default WF
	 * 2. Assign the status matching the file state and actor state
	 * 3. Generate my-issues records for files in process of filetypes flagged 0x40
	 */
	
	@Override
	public void run() throws Exception {
		
		IFiletypeHeaders hs = Helper.getTCItem(SrvApiConsts.ReservedKeys.GROUND.getKey(), IFiletypeHeaders.class);
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		IWFPCache wfpCache = ApiStack.getInterface(IWFPCache.class);
		WFPWorkflow defaultWF = wfpCache.getDefaultWorkflow();
		Long wfId = defaultWF.getId();
		for(IFiletypeHeader header: hs.getHeaders())
			PrepareRoot.unloadFiletype(header.getId());
		
		IWFPApi wfpApi = ApiStack.getInterface(IWFPApi.class);
		ISrvSmartTran trn = ApiStack.getInterface(ISrvSmartTran.class);
		
		for(IFiletypeHeader header : hs.getHeaders()) {
			if((header.getFlags() & 0x20L) != 0L) {
				
				// The view returns a flat sequence of values, three per row, in the order of the
				// column names given. The loop body must therefore call next exactly three times
				// per row, and changing the column list means changing those reads too.
				for(Iterator iVals = gen.view(null, header.getName(), 
						TFile.id.getName(), TFile.state.getName(), TFileWorkflow.actor_state.getName()).iterator();iVals.hasNext();) {
					Long id = (Long) iVals.next();
					ApiAlgs.getLog(this).trace("File: "+id);
					FTFile.State state = FTFile.State.fromDbValue(iVals.next());
					FTFile.ActorState actorState = FTFile.ActorState.fromDbValue(iVals.next());
					// The status depends only on the default workflow and the state pair, so every
					// file with the same state and actor state gets the same status id.
					Long wfStatusId = WFPStateHelper.getStatusFromActorState(defaultWF, state, actorState).getId();
					trn.update(TFileWorkflow.class, new IName[]{
							TFileWorkflow.wf_id, TFileWorkflow.wf_status_id
					}, new Object[]{
							wfId, wfStatusId
					}, new IName[]{TFileWorkflow.id}, new Object[]{id});
					
					// Both conditions must hold: the file's state must be among the in-process
					// states, and the header must carry bit 0x40. Files under a header with only
					// 0x20 get updated rows but no my-issues records.
					if(FTFile.State.IN_PROCESS.contains(state) && (header.getFlags() & 0x40L) != 0L) {
						wfpApi.generateMyIssuesRecords(new TMyIssuesEntries.PrevMIE(new ArrayList<TMyIssuesEntries.MIE>()), id, wfpCache.getStatusById(defaultWF, wfStatusId));
					}

				
				}
			}
		}
	}
	
}
