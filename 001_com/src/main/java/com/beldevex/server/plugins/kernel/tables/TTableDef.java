/*
 * Defines a table of id and parent_id, keyed by id. parent_id references TCollection, and id also
 * references the file table's pk_id.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;

public class TTableDef extends TableDef {
	public static final FieldDef id = TFile.createIdField();
	
	public static final FieldDef parent_id = TFile.createRefParentField();
	
	public TTableDef() {
		addField(1, id);
		addField(2, parent_id);
		
		TFile.addStdPrimaryKey(3, this);
		TFile.addStdForeignKey(4, this, TCollection.class.getName());
		
		addForeignKey(5, "fk_file", new String[]{id.getName()}, TFile.FILE_TABLE_NAME, "pk_id", false);
	}

}
