/*
 * Column definitions for a file's recurrence settings: a timezone string of up to 64 characters,
 * an integer period and an integer enabled flag.
 */
package com.evtanix.recurring;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.tables.TBase;

public class TFilePeriod extends TBase {
	static final public TableDef.FieldDef period_timezone = TableDef.FieldDef.createStringField("period_timezone", TableDef.FieldDef.ColumnType.NVARCHAR, 64, false, null);
	static final public TableDef.FieldDef period = TableDef.FieldDef.createScalarField("period", TableDef.FieldDef.ColumnType.INT, false, null);
	/**
	 * The post-flush trigger schedules a periodic task only when this equals 1.
	 */
	static final public TableDef.FieldDef period_enabled = TableDef.FieldDef.createScalarField("period_enabled", TableDef.FieldDef.ColumnType.INT, false, null);
}
