package com.beldevex.db.qbuilder;

import com.beldevex.utils.IName;

import java.util.Map;

/**
 * A table of a statement: physical name, alias (prefix) and the columns it contributes.
 */
public interface IQTable {
	IQTable addCol(String col);

	IQTable addCol(IName col);

	/** Columns in insertion order, by name. */
	Map<String, ?> getCols();

	String getPrefix();

	String getDbName();

	/** Called while a statement renders its where clause; may add terms. */
	void onBuildWhere(WhereClause wc);
}
