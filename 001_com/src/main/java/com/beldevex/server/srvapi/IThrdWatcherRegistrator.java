package com.beldevex.server.srvapi;

/**
 * Registers threads with the thread watcher. A long-term operation marks a registered thread as
 * legitimately busy (mail sending and the like).
 */
public interface IThrdWatcherRegistrator {

	/**
	 * @param name shown in the watcher's reports; null gives the thread's own name
	 */
	void registerThread(Thread thread, String name);

	void unregisterThread(Thread thread);

	void registerLongTermOp(Thread thread);

	void unregisterLongTermOp(Thread thread);
}
