/*
 * Cascades a close from a file down to its open children before flush. fire reacts only to an
 * update whose status really changes to CLOSED. processAutoClose then walks the outline view under
 * the file, recursing into each child before setting that child's status to CLOSED. A child that
 * is still assigned, followed up, on a non-default workflow, not a requirement, or not a direct
 * child aborts the whole close with an exception naming it.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

public class TrgWFPAutoClose implements IFileTriggers.IFileTrigger{
	
	/**
	 * The "P" outline pass always runs, and only a milestone filetype, compared by full class
	 * name, gets the extra "MS" pass.
	 */
	protected void processAutoClose(final Long parentId, final String filetype) {
		processAutoClose(parentId, filetype, "P");
		if(!TFUtils.equals(FTMilestone.class.getName(),filetype)) return;
		processAutoClose(parentId, filetype, "MS");
	}

	/**
	 * Builds a CDOutline view request with arguments (mode, 0), restricted to rows with
	 * can_be_assigned = 1, and handles each returned row in order.
	 */
	protected void processAutoClose(final Long parentId, final String filetype, final String cdOutlineMode) {
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTarget(CDOutline.class.getName());
		cvr.getArgs().add(cdOutlineMode);
		cvr.getArgs().add(0);
		cvr.getColumns().add("id");
		cvr.getColumns().add("status");
		cvr.getColumns().add("name");
		cvr.addColumn(CDOutline.f_assignee_id);
		cvr.addColumn(CDOutline.f_follow_up_id);
		cvr.addColumn(CDOutline.f_parent_id);
		cvr.addColumn(CDOutline.f_wf_id);
		cvr.addColumn(CDOutline.f_filetype_id);
		cvr.addColumn(CDOutline.f_filetype);
		cvr.getWhere().put("can_be_assigned", 1);
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		Long reqId = meta.getFiletype(FTRequirement.class).getId();
		Long defWfId = IWFPCache.Helper.getCache().getDefaultWorkflow().getId();
		LongListResponse llr = gen.view(cvr);
		for(int row = 0; row < llr.getRowsNumber(); row ++){
			// Rows already at status 2 are skipped without any check.
			if(TFUtils.equals(2, llr.getCell(row, "status"))) continue;
			boolean fields_ok = null == llr.getCell(row, CDOutline.f_assignee_id);
			fields_ok = fields_ok && null == llr.getCell(row, CDOutline.f_follow_up_id);
			fields_ok = fields_ok && defWfId.equals(llr.getCell(row, CDOutline.f_wf_id));
			fields_ok = fields_ok && reqId.equals(llr.getCell(row, CDOutline.f_filetype_id));
			// A null parentId fails on the first open row, and so does any row whose outline
			// parent is not parentId. Because fire runs PRE_FLUSH, the exception stops the closing
			// update.
			if(!fields_ok || null == parentId || !TFUtils.equals(parentId, llr.getCell(row, CDOutline.f_parent_id))){
				throw new EWfpParentMayNotBeClosedSinceChildIsNotClosed((String) llr.getCell(row, CDOutline.f_name));
			}
			Long extId = (Long) llr.getCell(row, CDOutline.f_id);
			String childFiletype = (String) llr.getCell(row, CDOutline.f_filetype);
			// Recursing before the update closes grandchildren first, so a failing descendant
			// throws before this child's status is changed.
			processAutoClose(extId, childFiletype);
			gen.updateFile(extId, FTFile.f_status, FTFile.State.CLOSED.getDbValue());
		}
	}

	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		if(isInsert) return;
		if(!data.wasChanged(FTFile.f_status.getName())) return;
		// Guards against updates that mark the status field changed but keep the same value.
		if(TFUtils.equals(data.getFieldData(FTFile.f_status), data.getOldFieldData(FTFile.f_status))) return;
		FTFile.State newState = FTFile.State.fromDbValue(data.getFieldData(FTFile.f_status));
		if(!FTFile.State.CLOSED.equals(newState)) return;
		processAutoClose(data.getId(), data.getFiletype().getName());
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_FLUSH;
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByFlag(32L);
	}

}
