/*
 * Computes one field: the parent file id of the node whose id is the first required value, looked
 * up through the general file API. The stateless instance is returned as its own filter.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * Calculates the parent file id of a node.
 */
public class ParentId implements IDSFilterFactory, IDSFilterFactory.IDSFilter
{

	@Override
	public Object[] calculateFields(Object... reqFields)
	{
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack
				.getInterface(IFileApi.IGeneral.class);
		return new Object[] { gen.getParentsInfo((Long) reqFields[0])
				.getParentFileId() };
	}

	@Override
	public IDSFilter createFilter(DSView view)
	{
		return this;
	}
}
