package com.beldevex.server.srvapi;

/**
 * Data preparation run once after the schema is current, then recorded under its name.
 */
public abstract class DataPreparationProcedure {
	private final String m_name;

	/** Named by its class. */
	public DataPreparationProcedure() {
		m_name = getClass().getName();
	}

	/** @param name journal key; an empty name stands for the class name */
	public DataPreparationProcedure(String name) {
		m_name = (null == name || name.isEmpty()) ? getClass().getName() : name;
	}

	public String getEntityName() {
		return m_name;
	}

	public abstract void run() throws Exception;
}
