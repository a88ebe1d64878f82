/*
 * Queues an email from the current user to one team member of the requested item. Arguments 1 to 3
 * are subject, recipient address and body. The recipient must be among the item's
 * ContextTeamMembers emails; otherwise nothing is queued and 0 is returned. On success the message
 * goes to the mailer DB queue with the sender's own email as from, and 1 is returned.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.services.Mailer;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.List;

public class PublicInfoHandler_sendEmailToTeamMember extends PublicInfoHandler {

	@Override
	public boolean isAllowedForGuest() {
		return false;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {
		int arg = 1;
		String title = (String) req.getArgs().get(arg++);
		String recipient = (String) req.getArgs().get(arg++);
		String body = (String) req.getArgs().get(arg++);
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		List ctm = gen.view(req.getParentId(), ContextTeamMembers.class.getName(), ContextTeamMembers.f_user_email.getName());
		// Matching is exact List.contains, so an address differing only in case gives 0.
		if (!ctm.contains(recipient)) {
			res.res.setValues(Arrays.asList(new Object[] { 0 }));
			return;
		}
		
		IDbQueueFactory queueFactory = (IDbQueueFactory) ApiStack.getInterface(IDbQueueFactory.class);
		IDbQueue mailerQueue = queueFactory.getDbQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey());
	
		Mailer.UTF8SimpleMessage msg = new Mailer.UTF8SimpleMessage();
		
		IDbUser dbu = (IDbUser) ApiStack.getInterface(IDbUser.class);
		// Read as the current user, with no switch to system.
		DbUserRec dbur = dbu.getUserRec(ICurrentUser.Helper.getCurrentUserID());
		
		msg.to = new String[]{recipient};
		msg.from = dbur.getEmail();
		msg.subject = title;
		msg.text = body;
		
		// Only enqueues the message; a result of 1 means it was queued.
		mailerQueue.put(msg);
		
		res.res.setValues(Arrays.asList(new Object[] { 1 }));
	}
}
