/*
 * Rewrites the flags of the FTReport filetype by clearing bit value 8 and setting bit value 4. It
 * stores the new value and unloads the cached filetype so that later reads see it.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class UpgReportClassifierFlags extends DataPreparationProcedure {
	public UpgReportClassifierFlags() {
		super("Get rid of node classifiers");
	}

	@Override
	public void run() throws Exception {
		updateClassifier(FTReport.class);
	}
	
	void updateClassifier(Class cls){
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(cls);
		long flags = ft.getFlags();
		//clear flag 8, set flag 4
		flags &= ~8L;
		flags |= 4L;
		gen.updateFile(ft.getId(), TFiletype.flags, Long.valueOf(flags));
		
		// Unloaded after the update so that no cached filetype keeps the old flags.
		PrepareRoot.unloadFiletype(ft.getId());
	}
}
