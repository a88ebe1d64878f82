/*
 * A deprecated flat view definition that reports version 3 but builds nothing. Both instance
 * factories and the file iterator return null, and getWantedHolders returns a new empty set, so no
 * file is ever routed to a holder of this view.
 */
package com.beldevex.server.plugins.kernel.fv;

import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewDef;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@Deprecated
public class FVDMyTasks extends StorageFlatViewDef {

	@Override
	public int getVersion() {
		return 3;
	}

	@Override
	public IFlatViewInstance getExistingFlatViewInstance(long instanceId,
			long holderId, int persistedVersion) {
		return null;
	}

	@Override
	public IFlatViewInstance getNewFlatViewInstance(long instanceId,
			long holderId) {
		return null;
	}

	@Override
	public Iterator<Long> getNewInstanceFileIterator(long holderId) {
		return null;
	}

	@Override
	public Set<Long> getWantedHolders(long fileId) {
		HashSet<Long> res = new HashSet<Long>();
		return res;
	}

}
