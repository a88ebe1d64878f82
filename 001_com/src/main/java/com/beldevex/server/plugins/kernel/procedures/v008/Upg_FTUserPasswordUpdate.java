/*
 * Attaches FTUser's password-updated trigger to the reserved user file type through PrepareRoot,
 * so the trigger is in place once this preparation step has run.
 */
package com.beldevex.server.plugins.kernel.procedures.v008;

import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;

public class Upg_FTUserPasswordUpdate extends DataPreparationProcedure {

	public Upg_FTUserPasswordUpdate() {
		super("Update user destoy obsolete sessions");
	}
	
	@Override
	public void run() throws Exception {
		
		PrepareRoot.addTrigger(SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey(), new FTUser.PasswordUpdatedTrigger());
				
	}

}
