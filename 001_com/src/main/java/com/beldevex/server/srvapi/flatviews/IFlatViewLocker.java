/*
 * Deprecated lock contract that takes a tree modification; lock and lockSmart may throw while a
 * previous modification is still busy, and setDoLock/getDoLock expose a flag.
 */
package com.beldevex.server.srvapi.flatviews;

import com.beldevex.server.srvapi.filesystem.EFiles;

/**
 * Locks AOLockManager
 *
 */
@Deprecated
public interface IFlatViewLocker {
	@Deprecated
	/** Lock AOLockManager
	*/
	public void lock(FlatViewTreeModification modification) throws EFiles.EServerIsBusyWithPreviousTreeModification;
	@Deprecated
	public void lockSmart(FlatViewTreeModification modification) throws EFiles.EServerIsBusyWithPreviousTreeModification ;
	public void unLock(FlatViewTreeModification modification);
	public void setDoLock(boolean b);
	public boolean getDoLock();
}
