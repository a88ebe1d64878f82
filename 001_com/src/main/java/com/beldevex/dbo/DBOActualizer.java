package com.beldevex.dbo;

import com.beldevex.server.srvapi.IBasicServer;

import java.util.List;

/**
 * Brings a group of database objects up to date, in the server mode it needs.
 */
public abstract class DBOActualizer {
	private final boolean m_structural;
	private final IBasicServer.Mode m_mode;

	/**
	 * @param structural
	 *            the actualizer changes the schema and runs before the others
	 * @param mode
	 *            server mode entered while it runs
	 */
	public DBOActualizer(boolean structural, IBasicServer.Mode mode) {
		m_structural = structural;
		m_mode = mode;
	}

	public boolean isStructural() {
		return m_structural;
	}

	public IBasicServer.Mode getMode() {
		return m_mode;
	}

	/** Objects in dependency order. */
	public abstract void actualize(List<IDBObject> dbos);
}
