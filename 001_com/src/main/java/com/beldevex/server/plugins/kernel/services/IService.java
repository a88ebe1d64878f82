package com.beldevex.server.plugins.kernel.services;

/**
 * A background service. Its thread runs in Running mode of the server that started it.
 */
public interface IService {

	public enum State {
		STOPPED,
		STARTING,
		RUNNING,
		STOPPING
	}

	State getState();

	/**
	 * Starts the service thread; does nothing when the service is not stopped.
	 */
	void start();

	/**
	 * Asks the service to stop after its current cycle; returns at once.
	 */
	void stop();

	/**
	 * Waits until the service thread has ended.
	 */
	void join() throws InterruptedException;
}
