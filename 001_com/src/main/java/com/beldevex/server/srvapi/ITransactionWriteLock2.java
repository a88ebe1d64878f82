package com.beldevex.server.srvapi;

/**
 * The global write lock, held until the current transaction ends.
 */
public interface ITransactionWriteLock2 extends ITimedLock2 {
}
