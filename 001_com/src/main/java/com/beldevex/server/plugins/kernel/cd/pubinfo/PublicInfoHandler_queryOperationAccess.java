/*
 * Answers a batch of access checks on the requested item for the current user's SID. Argument 1 is
 * a list of entries, each a list with a filetype name at index 0 and an operation name at index 2
 * that defaults to READ. The result gets one row per answer: 1 for allowed, 0 for denied.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.ResourceAccessQuery;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.List;

public class PublicInfoHandler_queryOperationAccess extends PublicInfoHandler {

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {
		List reqs = (List)req.getArg(1, "", List.class, null);
		// A missing list leaves the response with no rows.
		if (null == reqs)
			return;
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		List<ResourceAccessQuery> faqs = new ArrayList<ResourceAccessQuery>();
		for (int i=0; i < reqs.size(); i++)
		{
			List ar = (List)CollectionViewRequest.getArg(reqs, i, "Arg " + i, List.class, null);
			String ftName = (String)CollectionViewRequest.getArg(ar, 0, "ftName", String.class, "");
			Long ftId = meta.getFiletypeId(ftName);
			String opName = (String)CollectionViewRequest.getArg(ar, 2, "opName", String.class, Consts.AccessType.READ.toString());
			// valueOf throws IllegalArgumentException for a name that is not an AccessType
			// constant.
			Consts.AccessType at = Consts.AccessType.valueOf(opName);
			faqs.add(new ResourceAccessQuery( ftId, at));
		}
		
		IFileApi.IAccessControl ac = (IFileApi.IAccessControl)ApiStack.getInterface(IFileApi.IAccessControl.class);
		List<Boolean> resraw = ac.hasAccess(req.getParentId(), ICurrentUser.Helper.getCurrentUserSID(), faqs);
		int n = 0;
		for (Boolean r: resraw )
		{
			// Rows follow the answer order, so row n answers the nth query.
			res.res.addRow();
			res.res.setCell(n, 0, Integer.valueOf(r?1:0));
			n++;
		}
	}

	@Override
	public boolean isAllowedForGuest() {
		return true;
	}

}
