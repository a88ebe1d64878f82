package com.beldevex.server.srvapi;

import com.beldevex.extensions.IPKRootExtensionPoint;
import com.beldevex.server.plugins.kernel.ServerPeriodicalTask;

/**
 * Basic server: the root extension point (getExtensionPoint, getExtension), the server modes and
 * the periodical tasks.
 */
public interface IBasicServer extends IPKRootExtensionPoint {

	/**
	 * Modes of the server. Each mode has its own Api layers on the thread's ApiStack.
	 */
	public enum Mode {
		Upgrade,
		Registration,
		Running
	}

	/**
	 * Pushes the Api layers of the mode on the current thread's ApiStack. Modes nest.
	 */
	void enterMode(Mode mode);

	/**
	 * Removes the layers pushed by the matching enterMode.
	 */
	void leaveMode();

	/**
	 * Adds a task the server runs periodically once it is initialised.
	 */
	void addPeriodicalTask(ServerPeriodicalTask task);
}
