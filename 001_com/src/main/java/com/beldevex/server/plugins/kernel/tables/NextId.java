package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;

/**
 * One-row counter table: the next id not yet handed out (see IdGenerator).
 */
public class NextId extends TableDef {
	public static final FieldDef next_id = FieldDef.createScalarField("next_id", FieldDef.ColumnType.LONG, true);

	/** First id handed out; the ids below are reserved keys. */
	public static final long INITIAL_VALUE = 10000;

	public NextId(String entityName) throws TableDef.EDBObjectException {
		super(entityName);
		addField(1, next_id);
	}
}
