package com.beldevex.db.dml;

import java.sql.SQLException;

/**
 * Unchecked wrapper of an SQLException raised by the statement classes; the message carries the
 * SQL when known.
 */
public class EDBException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EDBException(SQLException e) {
		super(e.getMessage(), e);
	}

	public EDBException(SQLException e, String sql) {
		super(e.getMessage() + (null == sql ? "" : " [" + sql + "]"), e);
	}
}
