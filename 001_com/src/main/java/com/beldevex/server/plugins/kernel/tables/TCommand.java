/*
 * Command table: extends TBase's layout with done and data_id columns.
 */
package com.beldevex.server.plugins.kernel.tables;

public class TCommand extends TBase {
	public static final FieldDef id = TFile.createIdField();
	public static final FieldDef parent_id = TFile.createRefParentField();
	public static final FieldDef data_id = FieldDef.createScalarField("data_id", FieldDef.ColumnType.LONG, false);
	public static final FieldDef done = FieldDef.createScalarField("done", FieldDef.ColumnType.SMALLINT, false);
	
	/**
	 * The added fields take positions offset from getVersion(), so they come after that value.
	 */
	public TCommand() {
		int v = getVersion();
		
		addField(v+1, done);
		addField(v+2, data_id);
	}
}
