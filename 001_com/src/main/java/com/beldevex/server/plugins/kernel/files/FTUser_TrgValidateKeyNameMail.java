/*
 * Pre-processing trigger for user rows. It requires key and name, plus email on insert or when
 * email changes, and trims each of them. It then validates the name and, if the name changed,
 * renames it with a numeric suffix until no other user has it.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.TFUtils;

public class FTUser_TrgValidateKeyNameMail implements IFileTriggers.IFileTrigger {

	/**
	 * A null value is passed to TFUtils.assertNotNull; non-string values are left untouched.
	 */
	void assertAndTrunc(IFileData data, IField f){
		TFUtils.assertNotNull(data.getFieldData(f), f.getName());
		Object d = data.getFieldData(f);
		if(!(d instanceof String))
			return;
		String s = (String) d;
		data.setFieldData(f, s.trim());
	}
	
	/**
	 * The suffix is always appended to the original name, not accumulated. Example: if "Ann" and
	 * "Ann 2" exist, the name tried next is "Ann 3". Each loop re-queries until no other user has
	 * the name.
	 */
	void correctName(IFileData data){
		int cnt=2;
		String originalName = (String) data.getFieldData(FTFile.f_name);
		while(true){
			Long existingId = FTFile.queryDuplicate(
					FTUser.class, (Long)null,
					FTFile.f_name, data.getFieldData(FTFile.f_name),
					(Long) data.getId()
				);
			if(null==existingId)
				return;
			data.setFieldData(FTFile.f_name, originalName+" "+cnt);
			cnt++;
		}
	}
	
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		assertAndTrunc(data, FTFile.f_fkey);
		assertAndTrunc(data, FTFile.f_name);
		if(isInsert||data.wasChanged(FTUser.f_email))
			assertAndTrunc(data, FTUser.f_email);

		// Validation runs before renaming, so the added suffix is not itself validated.
		String name = (String) data.getFieldData(TFile.name);
		if(!FTUser.isValidName(name))
			throw new EFiles.EInvalidUserName(name);
		
		if(data.wasChanged(FTFile.f_name))
			correctName(data);
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByTypes(FTUser.class);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_PROCESSING;
	}

}
