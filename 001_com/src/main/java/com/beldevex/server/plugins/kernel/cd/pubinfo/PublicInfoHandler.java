/*
 * Shared flow for the public-info handlers: populateRawResponse reads the current user and throws
 * SecurityException for the guest key unless the subclass allows guests. It then builds a
 * LongListResponse with the single result column. Only after that does it call the subclass hook
 * populateRawResponse2, which fills values or rows.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.CDPublicInfo;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;

import java.util.Arrays;

public abstract class PublicInfoHandler {
	
	public void populateRawResponse(CollectionViewRequest req, CustomDataset.RawResponse res) {
	
		Long userId = SrvApiAlgs.getICurrentUser().getCurrentUserID();
		if ( ! isAllowedForGuest() && userId.equals(SrvApiConsts.ReservedKeys.GUEST.getKey()))
			throw new SecurityException("Guest is not allowed in this request");
		
		// Must precede the hook, since handlers that write results call res.res directly.
		res.res = new LongListResponse(req);
		res.res.setColNames(Arrays.asList(CDPublicInfo.f_result.getName()));
		
		populateRawResponse2(req, res);
	}

	public abstract void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res);
	public abstract boolean isAllowedForGuest();
}
