/*
 * Sets the current user's subscription status for the request's parent object from argument 1. The
 * string "1" sets ACTIVE and any other value sets NONE. isAllowedForGuest reports false for this
 * handler.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.props.PrpSubscribe;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;

public class PublicInfoHandler_setNNSubscribed extends PublicInfoHandler {

	@Override
	public boolean isAllowedForGuest() {
		return false;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req,
			CustomDataset.RawResponse res) {
		
		Object value = req.getArgs().get(1);
		// The test is an exact string match, so an Integer 1, "true", " 1" or null all fall
		// through to NONE.
		if ("1".equals(value))
			PrpSubscribe.set(SrvApiAlgs.getICurrentUser().getCurrentUserID(), req.getParentId(), PrpSubscribe.SubscrStatus.ACTIVE);
		else
			PrpSubscribe.set(SrvApiAlgs.getICurrentUser().getCurrentUserID(), req.getParentId(), PrpSubscribe.SubscrStatus.NONE);
	}

	
}
