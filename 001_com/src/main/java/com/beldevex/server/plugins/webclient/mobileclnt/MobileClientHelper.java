package com.beldevex.server.plugins.webclient.mobileclnt;

import com.beldevex.server.plugins.kernel.cd.LastVisitTime;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.filesystem.IFileApi;

/**
 * Steps shared by the mobile client functions.
 */
public class MobileClientHelper {

	/**
	 * Marks the user as just seen. The view is run only for its effect on the last-visit time,
	 * and its result is discarded.
	 */
	public static void refreshLastVisitTime(IFileApi.IGeneral gen, AuthScheme as) {
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.addColumn(LastVisitTime.f_last_visit_time);
		cvr.setTarget(LastVisitTime.class.getName());
		cvr.setParentId(1L);
		gen.view(cvr);
	}
}
