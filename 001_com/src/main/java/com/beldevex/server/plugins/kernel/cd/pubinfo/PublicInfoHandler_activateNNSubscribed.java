/*
 * Moves the current user's subscription from PASSIVE to ACTIVE for the requested item and for its
 * parent file from queryParentsInfo. Any other status is left unchanged. Guests are refused, and
 * no values are set in the response.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.props.PrpSubscribe;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class PublicInfoHandler_activateNNSubscribed extends PublicInfoHandler {

	/**
	 * Returns quietly on a null id, which is the case for the parent when queryParentsInfo returns
	 * null.
	 */
	void activate(Long userId, Long id) {
		if (null == userId || null == id)
			return;
		
		PrpSubscribe.SubscrStatus ss = PrpSubscribe.get(userId, id);
		if ( PrpSubscribe.SubscrStatus.PASSIVE.equals(ss))
			PrpSubscribe.set(userId, id, PrpSubscribe.SubscrStatus.ACTIVE);
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {

		Long userId;
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.ParentsInfo pi = gen.queryParentsInfo(req.getParentId());
		Long parentId = (null == pi)?null:Long.valueOf(pi.getParentFileId());
		
		userId = SrvApiAlgs.getICurrentUser().getCurrentUserID();
		
		activate(userId, req.getParentId());
		// The parent step runs even when the item itself was not PASSIVE.
		activate(userId, parentId);
		
	}

	@Override
	public boolean isAllowedForGuest() {
		return false;
	}
	
}
