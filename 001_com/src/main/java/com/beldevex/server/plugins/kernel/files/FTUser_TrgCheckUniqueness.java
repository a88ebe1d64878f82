/*
 * Pre-flush trigger for user rows. It rejects a changed key or email that another user already
 * holds, excluding the row itself. Then it runs the license-count check, which marks the
 * transaction not to commit instead of throwing.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;

public class FTUser_TrgCheckUniqueness implements IFileTriggers.IFileTrigger {

	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);

		//unique key
		if(data.wasChanged(FTFile.f_fkey)){
			// Duplicates are matched on the upper-cased key, so keys that differ only in case
			// collide; the error reports the key as entered.
			String k = (String) data.getFieldData(FTFile.f_key_upper);
			Long existingId = FTFile.queryDuplicate(FTUser.class, (Long)null,
					FTFile.f_key_upper, (Object) k, (Long) data.getId());
			if(null!=existingId)
				throw new EFiles.EUserKeyExists((String)data.getFieldData(FTFile.f_fkey));
		}
		
		//unique email
		if(data.wasChanged(FTUser.f_email)){
			// Email is compared exactly as stored, with no case folding.
			String val = (String) data.getFieldData(FTUser.f_email); 
			Long existingId = FTFile.queryDuplicate(FTUser.class, (Long)null,
					FTUser.f_email, (Object) val, (Long) data.getId());
			if(null!=existingId)
				throw new EFiles.EUserEmailExists((String)data.getFieldData(FTUser.f_email));
		}

		checkMaxLicenseUsers(gen, isInsert);
	}
	
	/**
	 * When FTUser.areUsersFailed reports true, the transaction is flagged not to commit and the
	 * trigger returns normally.
	 */
	private void checkMaxLicenseUsers(IFileApi.IGeneral gen, boolean isInsert){
		if(FTUser.areUsersFailed(gen, isInsert))
			SrvApiAlgs.getIServerTran().doNotCommit();
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByTypes(FTUser.class);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_FLUSH;
	}

}
