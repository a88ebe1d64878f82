/*
 * Looks up the parent file id and collection type for the file id in args[0] through the general
 * file API, and acts as its own filter factory.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class ParentsInfo implements IDSFilterFactory, IDSFilterFactory.IDSFilter {

	public Object[] calculateFields(Object... args) {
		
		// args[0] must be a Long, or the cast throws ClassCastException.
		IFileApi.ParentsInfo info = 
			((IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class)).getParentsInfo((Long)args[0]);
		
		return new Object[] {info.getParentFileId(), info.getCollectionType()};
	}

	public IDSFilter createFilter(DSView dsView) {
		return this;
	}

}
