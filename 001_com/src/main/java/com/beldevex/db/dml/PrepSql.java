package com.beldevex.db.dml;

import com.beldevex.db.qbuilder.QStatement;

/**
 * A prepared statement's SQL, built once per class (see ISrvPrepSqlGetter) by buildSql.
 */
public class PrepSql {

	public QStatement buildSql() {
		throw new UnsupportedOperationException(getClass().getName() + " builds no SQL");
	}

	@Override
	public String toString() {
		return buildSql().toString();
	}
}
