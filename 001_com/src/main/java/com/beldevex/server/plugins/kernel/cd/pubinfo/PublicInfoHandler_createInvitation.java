/*
 * Creates an email invitation for the project given as the request's parent id and returns its
 * GUID as the single value. Guests are refused.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.tables.TEmailInvitation;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.ISrvSmartTran;

import java.util.Arrays;

public class PublicInfoHandler_createInvitation	extends PublicInfoHandler {
	@Override
	public boolean isAllowedForGuest() {
		return false;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {
		// Args 1 to 4 are email, group id, manager level and access level. A wrong type throws
		// ClassCastException, and a null level fails on unboxing to int.
		int arg = 1;
		Long projectId = req.getParentId();
		String email = (String) req.getArgs().get(arg++);
		Long groupId = (Long) req.getArgs().get(arg++);
		int managerLevel = (Integer) req.getArgs().get(arg++);
		int accessLevel = (Integer) req.getArgs().get(arg++);

		TEmailInvitation.TEmailInvitationBL bl = (TEmailInvitation.TEmailInvitationBL) ISrvSmartTran.Helper
				.instantiateBL(TEmailInvitation.TEmailInvitationBL.class);
		String guid = bl.insert(projectId, email, groupId, managerLevel,
				accessLevel);

		res.res.setValues(Arrays.asList(new Object[] { guid }));

	}
}
