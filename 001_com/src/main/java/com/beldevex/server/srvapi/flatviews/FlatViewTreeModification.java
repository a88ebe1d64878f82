/*
 * Serializable descriptions of tree changes, each carrying a lock id and reporting which node ids
 * must be locked while it is applied. The subclasses hold their data in plain public fields.
 * Activation and deactivation lock the file's own id, while a move locks its old and new parents
 * rather than the moved file.
 */
package com.beldevex.server.srvapi.flatviews;

import java.io.Serializable;

public abstract class FlatViewTreeModification implements Serializable{
	protected long m_lockId;

	public long getLockId() {
		return m_lockId;
	}

	public void setLockId(long lockId) {
		m_lockId = lockId;
	}

	public abstract long[] getLockedNodes();
	
	private static final long serialVersionUID = 1L;
	
	public static class FileActivated extends FlatViewTreeModification implements Serializable{
		private static final long serialVersionUID = -3613262652694672489L;

		public long id;
		public long[] getLockedNodes() {
			return new long[] {id};
		}
	}

	public static class FileDeactivated extends FlatViewTreeModification implements Serializable{
		private static final long serialVersionUID = -7199003863872762195L;

		public long id;

		public long[] getLockedNodes() {
			return new long[] {id};
		}
	}

	public static class FileMoved extends FlatViewTreeModification implements Serializable{
		public long id;
		public long oldParent;
		public long newParent;
		
		public long oldFiletypeId;
		public long newFiletypeId;
		public long[] getLockedNodes() {
			// A move whose old and new parent are the same yields that id twice.
			return new long[] {oldParent, newParent};
		}
		private static final long serialVersionUID = -6894722106208576565L;
	}
}
