/*
 * Returns 1 when FTUser.areUsersFailed reports false and 0 when it reports true; guests are
 * refused.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;

public class PublicInfoHandler_canChangeProfile extends PublicInfoHandler {

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res)
	{
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		// Example: areUsersFailed returns true, so canChange is 0.
		Integer canChange = FTUser.areUsersFailed(gen, false)?0:1;
		res.res.setValues(Arrays.asList(new Object[] { canChange}));		
	}

	@Override
	public boolean isAllowedForGuest() {
		return false;
	}

}
