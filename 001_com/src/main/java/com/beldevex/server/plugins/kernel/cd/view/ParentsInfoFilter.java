/*
 * Computes two fields from a single parents-info lookup on the node id given as the first required
 * value: the parent file id and the collection type. The stateless instance serves as its own
 * filter.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * Calculates the parent file id and the collection type of a node.
 */
public class ParentsInfoFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter
{

	@Override
	public Object[] calculateFields(Object... reqFields)
	{
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack
				.getInterface(IFileApi.IGeneral.class);
		IFileApi.ParentsInfo pi = gen.getParentsInfo((Long) reqFields[0]);
		return new Object[] { pi.getParentFileId(), pi.getCollectionType() };
	}

	@Override
	public IDSFilter createFilter(DSView view)
	{
		return this;
	}
}
