/*
 * A Cache whose nodes live in a FlatStorage, a single map keyed by node id.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.IFlatCache;

import java.util.concurrent.locks.Lock;

public class FlatCache extends Cache implements IFlatCache {
	
	public FlatCache(long maxCacheSize, Lock synchObj) {
		super(maxCacheSize, synchObj, new FlatStorage());
	}

}
