package com.beldevex.server.srvapi;

/**
 * A step of a database upgrade, run once.
 */
public abstract class UpgradeProcedure {
	private final String m_name;

	/** Named by its class. */
	public UpgradeProcedure() {
		m_name = getClass().getName();
	}

	public UpgradeProcedure(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public abstract void run() throws Exception;
}
