package com.beldevex.server.srvapi;

/**
 * A lock released at a later time; the callback learns of the release.
 */
public interface ITimedLock2 {
	public interface ITimedLockCB {
		void unlocked();
	}

	void lock(ITimedLockCB cb);
}
