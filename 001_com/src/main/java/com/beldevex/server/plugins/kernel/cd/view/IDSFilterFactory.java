package com.beldevex.server.plugins.kernel.cd.view;

/**
 * Factory of filters that calculate additional fields of a dataset view.
 */
public interface IDSFilterFactory
{
	/**
	 * Receives source values in m_reqFields order and returns calculated fields in declared order.
	 */
	interface IDSFilter
	{
		Object[] calculateFields(Object... reqFields);
	}

	/**
	 * Called once per view.
	 */
	IDSFilter createFilter(DSView view);
}
