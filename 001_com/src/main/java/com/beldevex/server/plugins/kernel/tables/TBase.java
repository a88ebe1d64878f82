/*
 * Base table layout for file-backed child tables. It has an id and a parent id, the standard
 * primary key, a foreign key to the collection table, and an fk_file key that links id to TFile's
 * pk_id. Both constructors build the same layout; one of them also sets an explicit table name.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;

public class TBase extends TableDef {
	public static final FieldDef id = TFile.createIdField();
	public static final FieldDef parent_id = TFile.createRefParentField();
	
	private static final String FK_FILE_CONSTRAINT_NAME = "fk_file";

	public TBase() {
		addField(1, id);
		addField(2, parent_id);

		TFile.addStdPrimaryKey(3, this);
		TFile.addStdForeignKey(4, this, TCollection.class.getName());
		
		addStdChildTableKey(5, this, TFile.class.getName());
	}

	public TBase(String tabName) {
		super(tabName);
		addField(1, id);
		addField(2, parent_id);

		TFile.addStdPrimaryKey(3, this);
		TFile.addStdForeignKey(4, this, TCollection.class.getName());
		
		addStdChildTableKey(5, this, TFile.class.getName());
	}

	public static void addStdChildTableKey(int idx, TableDef td, String parentTable) {
		td.addForeignKey(idx, FK_FILE_CONSTRAINT_NAME, new String[]{id.getName()}, 
				parentTable, "pk_id", false);
	}
}
