package com.beldevex.server.plugins.kernel.recurring;

/**
 * Repetition period of a recurring task, stored by its DB value.
 */
public enum RTPeriod {
	DAY(0),
	WEEK(1),
	MONTH(2),
	YEAR(3);

	private final int m_dbValue;

	RTPeriod(int dbValue) {
		m_dbValue = dbValue;
	}

	public int getDbValue() {
		return m_dbValue;
	}

	/**
	 * The period of a stored number; null for null.
	 */
	public static RTPeriod fromDbValue(Object dbValue) {
		if (null == dbValue)
			return null;
		int v = ((Number) dbValue).intValue();
		for (RTPeriod p : values())
			if (p.m_dbValue == v)
				return p;
		throw new IllegalArgumentException("Unknown period " + dbValue);
	}
}
