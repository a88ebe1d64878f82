/*
 * Grants READ access on the FTUser authenticator field to the FTFile owner field. Both field ids
 * are resolved from the metadata by filetype class name and column name.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class UpgUserAuthenticatorAccess extends DataPreparationProcedure {

	@Override
	public void run() throws Exception {
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		// The grantee is a field id rather than a group id, the same pattern the avatar procedure
		// uses for its UPDATE grant.
		DPPHelper.addAccess(meta.getFieldId(FTUser.class.getName(), TUser.authenticator.getName())
				, Consts.AccessType.READ
				, meta.getFieldId(FTFile.class.getName(), TFile.owner.getName()));
	}

	public UpgUserAuthenticatorAccess() {
		super("Give user access to authenticator field");
	}

}
