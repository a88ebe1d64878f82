/*
 * Pre-processing file trigger that rejects a change to redirect_id unless is_active is changed in
 * the same data.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;

public class TrgFileProtectRedirectId implements IFileTriggers.IFileTrigger {

	public static class ETrgFileProtectRedirectId extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ETrgFileProtectRedirectId(String name) {
			super(name);
		}
	}

	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
       // Changes that leave redirect_id alone pass without any further check.
       if(!data.getChangedFields().contains(TFileDefaults.redirect_id.getName()))
		   return;
	   if(!data.getChangedFields().contains(TFile.is_active.getName()))
		     throw new ETrgFileProtectRedirectId("redirect_id field can be changed only if is_active field is changed");
	}

	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByFlag(0L);
	}

	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_PROCESSING;
	}

}
