package com.beldevex.server.srvapi.flatviews;

public interface IFlatViewTreeModificationLocker {
	/**
	 * Acquires and holds lock on modifications in file system tree
	 * @return lock id
	 */
	public long lock();
	/**
	 * Pass the id returned by lock() to release that same lock.
	 */
	public void unlock(long lockId);
}
