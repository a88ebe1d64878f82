/*
 * Contract for a row source: each returned row is an Object array whose i-th value belongs to view
 * field getFields()[i].
 */
package com.beldevex.server.plugins.kernel.cd.view;

import java.util.Collection;
import java.util.Iterator;

public interface DSDataset {
	public interface DSIterator extends Iterator<Object[]>{
		int[] getFields();
	}
	DSIterator getIterator(DSView view, int[] reqFields, Collection<DSViewFactory.WhereEntry> entries);
}
