/*
 * Activates an email invitation by GUID and returns the activation result as the single value;
 * guests are allowed.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.tables.TEmailInvitation;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.ISrvSmartTran;

import java.util.Arrays;

public class PublicInfoHandler_activateInvitation extends PublicInfoHandler
{

	@Override
	public boolean isAllowedForGuest() {
		return true;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {
		// Argument 0 is skipped, so the GUID is argument 1.
		int arg = 1;
		String GUID = (String) req.getArgs().get(arg++);
		String userName = null;
		String pwd = null;
		// Name and password are read only when both follow the GUID. With 4 args both are taken;
		// with 3 args both stay null.
		if (req.getArgs().size() > arg + 1) {
			userName = (String) req.getArgs().get(arg++);
			pwd = (String) req.getArgs().get(arg++);
		}

		TEmailInvitation.TEmailInvitationBL bl = (TEmailInvitation.TEmailInvitationBL) ISrvSmartTran.Helper.instantiateBL(TEmailInvitation.TEmailInvitationBL.class);
		res.res.setValues(Arrays.asList(new Object[]{bl.activate(GUID, userName, pwd)}));
	}

	
	
}
