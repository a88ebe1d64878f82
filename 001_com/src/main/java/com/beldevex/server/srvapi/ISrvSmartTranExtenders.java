package com.beldevex.server.srvapi;

/**
 * Services that live as long as a transaction.
 */
public interface ISrvSmartTranExtenders {

	/** Locks objects (by equals/hashCode) until the transaction ends. */
	public interface ILocker {
		public interface ILockableObject {
		}

		void lock(ILockableObject o);
	}
}
