/*
 * Rejects, after flush, an issue-subtype configuration file whose parent already holds more than
 * two other such configurations. fire lists the parent's configurations through the general file
 * API, counts those whose id differs from the saved file, and throws when the count exceeds two.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.EWfpConfiguratorIntegrityViolation;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.List;

@Deprecated
public class TrgIS2WIntegrityCheck implements IFileTriggers.IFileTrigger {

	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		Long parentId = (Long) data.getParent().getFieldData(TFile.id);
		Long ownId = (Long) data.getFieldData(TFile.id);
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		List<Long> res = gen.view(parentId, FTIssueSubtypeConf.class, TFile.id, FTIssueSubtypeConf.is2w_issue_subtype_id); 
		int cnt = 0;
		for (Long id : res) {
			// Skipping the file's own id gives the same count whether or not the list includes
			// this file: three others make cnt 3 and throw, two others pass.
			if(TFUtils.equals(ownId, id)) continue;
			cnt ++;
		}
		if(cnt > 2) throw new EWfpConfiguratorIntegrityViolation(data.getFiletype().getName(), parentId);
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByTypes(FTIssueSubtypeConf.class.getName());
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.POST_FLUSH;
	}

}
