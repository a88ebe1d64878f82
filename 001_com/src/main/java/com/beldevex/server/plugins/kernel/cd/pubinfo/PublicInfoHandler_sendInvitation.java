/*
 * Emails an invitation created earlier, then calls bl.send for its GUID; guests are refused.
 * Arguments 1 to 3 are GUID, subject and body. The recipient comes from the invitation row with
 * that GUID and STATUS_CREATED. The sender is the current user's email, read from the FTUser file
 * as system. The message is queued before bl.send, so an exception earlier skips send.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.services.Mailer;
import com.beldevex.server.plugins.kernel.tables.TEmailInvitation;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.List;

public class PublicInfoHandler_sendInvitation extends PublicInfoHandler {

	@Override
	public boolean isAllowedForGuest() {
		return false;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		ICurrentUser cu = (ICurrentUser) ApiStack.getInterface(ICurrentUser.class);

		int arg = 1;
		String GUID = (String) req.getArgs().get(arg++);
		String subject = (String) req.getArgs().get(arg++);
		String body = (String) req.getArgs().get(arg++);
		
		TEmailInvitation.TEmailInvitationBL bl = (TEmailInvitation.TEmailInvitationBL) ISrvSmartTran.Helper.instantiateBL(TEmailInvitation.TEmailInvitationBL.class);
		// Only the email column is requested, so it is column 1 of the result set.
		ResSet rs = bl.getByGuidStatus(GUID, TEmailInvitation.STATUS_CREATED, 
				new IName[] {TEmailInvitation.email} );
		
		
		String to = (String) rs.getObject(1);
		
		IDbQueueFactory queueFactory = (IDbQueueFactory) ApiStack.getInterface(IDbQueueFactory.class);
		IDbQueue mailerQueue = queueFactory.getDbQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey());
	
		Mailer.UTF8SimpleMessage msg = new Mailer.UTF8SimpleMessage();
		
		msg.to = new String[]{to};
		
		// popUser in finally restores the caller even when the view or the assertion fails.
		ICurrentUser.Helper.pushSystem();
		try {
			
			List inviterEmails = gen.view(null, FTUser.class.getName(), new String[] {TUser.email.getName()},
					new String[] {TFile.id.getName()}, new Object[] {Long.valueOf(cu.getCurrentUserID())} );
			
			// Exactly one user row is required; zero or several fail here, before anything is
			// queued.
			ApiAlgs.assertTrue(inviterEmails.size() == 1, "inviterEmails");
			
			msg.from = (String)inviterEmails.get(0);
			
		}finally {
			ICurrentUser.Helper.popUser();
		}
		
		msg.subject = subject;
		msg.text = body;
		
		// Enqueued for the mailer; no result value is set for the client.
		mailerQueue.put(msg);
		
		// Runs only after queueing succeeded.
		bl.send(GUID);
		
	}
}
