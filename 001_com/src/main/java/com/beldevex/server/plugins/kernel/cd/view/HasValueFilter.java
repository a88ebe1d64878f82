/*
 * Computes one field: 1 when the first required value is non-null, otherwise 0; the stateless
 * instance serves as its own filter.
 */
package com.beldevex.server.plugins.kernel.cd.view;

public class HasValueFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter
{

	@Override
	public IDSFilter createFilter(DSView view)
	{
		return this;
	}

	@Override
	public Object[] calculateFields(Object... reqFields)
	{
		return new Object[]{null == reqFields[0] ? 0 : 1};
	}

}
