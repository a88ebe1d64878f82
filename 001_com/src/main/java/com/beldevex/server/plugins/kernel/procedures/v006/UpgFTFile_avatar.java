/*
 * Adds a binary internal BLOB field named after TUser.avatar to the TUser table of the FTUser
 * filetype. It then gives UPDATE access on that field to the FTFile owner field and READ access to
 * Everyone. The cached filetype is unloaded and fetched again between those steps, so the access
 * calls can find the new field.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class UpgFTFile_avatar extends DataPreparationProcedure {
	public UpgFTFile_avatar() {
		super("Create FTFile.avatar field");
	}

	@Override
	public void run() throws Exception {
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(FTUser.class);
		// The table is picked from the filetype's tables map by the table class name.
		IFiletype.ITable table = (IFiletype.ITable) ft.getTables().get(TUser.class.getName());
		Filetype.Field.BinaryInternalBLOB f = new Filetype.Field.BinaryInternalBLOB();
		f.setName(TUser.avatar.getName());
		PrepareRoot.addField(table.getId(), f);
		// The ft fetched earlier predates the new field, so it is unloaded and then re-read on the
		// next line; without this, getField for the avatar name would be looked up on stale
		// metadata.
		PrepareRoot.unloadFiletype(ft.getId());
		
		ft = meta.getFiletype(FTUser.class);
		IFiletype ftFile = meta.getFiletype(FTFile.class);
		Long ownerId = ftFile.getField(TFile.owner.getName()).getId();
		// Passes the owner field id of FTFile as the grantee, in the same position where the next
		// call passes the Everyone group id.
		DPPHelper.addAccess(ft.getField(TUser.avatar.getName()).getId(), Consts.AccessType.UPDATE, ownerId);
		DPPHelper.addAccess(ft.getField(TUser.avatar.getName()).getId(), Consts.AccessType.READ, 
				SrvApiConsts.Groups.Everyone.id);
	}
	
}
