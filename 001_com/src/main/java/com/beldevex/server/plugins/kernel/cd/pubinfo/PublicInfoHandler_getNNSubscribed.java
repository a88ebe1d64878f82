/*
 * Reports whether the current user is subscribed to the requested item; guests are refused.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.props.PrpSubscribe;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;

import java.util.Arrays;

public class PublicInfoHandler_getNNSubscribed extends PublicInfoHandler {
	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {

		PrpSubscribe.SubscrStatus ss = PrpSubscribe.get(SrvApiAlgs.getICurrentUser().getCurrentUserID(), req.getParentId());
		// Only NONE gives "0". Any other status, including PASSIVE or null, gives "1", as a
		// String.
		res.res.setValues(Arrays.asList(new Object[]{PrpSubscribe.SubscrStatus.NONE.equals(ss)?"0":"1"}));
		
	}

	@Override
	public boolean isAllowedForGuest() {
		return false;
	}
}
