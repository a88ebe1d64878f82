package com.beldevex.server.srvapi;

import com.beldevex.db.dml.PrepSql;

/**
 * SQL text of PrepSql classes, built once per class.
 */
public interface ISrvPrepSqlGetter {
	String getSql(Class<? extends PrepSql> cls);
}
