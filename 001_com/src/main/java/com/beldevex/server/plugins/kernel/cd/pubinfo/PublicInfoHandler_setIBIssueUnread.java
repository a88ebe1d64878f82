/*
 * Sets the unread value of an issue entry for the current user; guests are refused, and the
 * response gets no values.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.evtanix.wfp.TMyIssuesEntries;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.srvapi.auth.ICurrentUser;

public class PublicInfoHandler_setIBIssueUnread extends PublicInfoHandler {

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {
		int arg = 1;
		// issueId (arg 1) and unread (arg 2) get MustHaveValueMarker as default instead of a
		// fallback value.
		Long issueId = (Long)req.getArg(arg++, "issueId", Long.class, LongListRequest.MustHaveValueMarker);
		Integer unread = (Integer)req.getArg(arg++, "unread", Integer.class, LongListRequest.MustHaveValueMarker);

		long userId = ICurrentUser.Helper.getCurrentUserID();
		TMyIssuesEntries.BL bl = new TMyIssuesEntries.BL();
		bl.updateUnread(issueId, userId, unread);
	}

	@Override
	public boolean isAllowedForGuest() {
		return false;
	}

}
