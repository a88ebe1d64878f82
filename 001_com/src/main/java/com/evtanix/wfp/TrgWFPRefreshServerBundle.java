/*
 * After the flush, this takes a workflow package file, loads its package from the workflow cache
 * by file id, and generates all its localization files. These are registered with the server
 * bundle cache under the same file id, so each package's bundles are tied to its own file.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPLocalizationHelper;
import com.evtanix.wfp.intf.WFP;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

public class TrgWFPRefreshServerBundle implements IFileTriggers.IFileTrigger{
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		IServerBundleCache svc = ApiStack.getInterface(IServerBundleCache.class);
		Long id = (Long) data.getFieldData(TFile.id);
		IWFPCache wfpc = ApiStack.getInterface(IWFPCache.class);
		WFP wfp = wfpc.getWFPByFileId(id);
		// The file id is used both for the cache lookup and as the registration id.
		svc.registerL10nFiles(WFPLocalizationHelper.generateAllWFPL10nFiles(wfp), id);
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
