/*
 * Refreshes the in-memory workflow package cache after a workflow package file is flushed, but
 * only when its wf_data or is_active field changed. Changed data is parsed from the JSON text in
 * the CLOB, while a change to is_active alone reuses the package already cached for the file id.
 * Either way, the cache receives the current is_active value, the file id and the package.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFP;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

public class TrgWFPCacheUpdate implements IFileTriggers.IFileTrigger{

	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		boolean isDataChanged = data.getChangedFields().contains(FTWorkflowPackage.wf_data.getName());
		boolean isActiveChanged = data.getChangedFields().contains(TFile.is_active.getName());
		if(!(isDataChanged || isActiveChanged)) return;
		IWFPCache wfpc = ApiStack.getInterface(IWFPCache.class);
		WFP wfp;
		if(isDataChanged){
			CLOBValue cv = (CLOBValue) data.getFieldData(FTWorkflowPackage.wf_data);
			// afterDeserialization and then beforeSerialization run on the freshly parsed package
			// before the cache receives it.
			wfp = (WFP) StringSerializer.JSON2Object(cv.getValue());
			wfp.afterDeserialization();
			wfp.beforeSerialization();
		}else{
			// Only is_active changed here, so the package already cached under this file id is
			// passed back with the new flag.
			wfp = wfpc.getWFPByFileId((Long) data.getFieldData(TFile.id));
		}
		wfpc.refreshWFP(TFUtils.asInteger(data.getFieldData(TFile.is_active)), (Long) data.getFieldData(TFile.id), wfp);
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByTypes(FTWorkflowPackage.class.getName());
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.POST_FLUSH;
	}

}
