/*
 * Defines a table linking a history operation id to a file id under an integer link type. Its
 * primary key on file_id and link_type allows at most one row per file for each link type.
 */
package com.evtanix.history;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.dbo.DBOTableDef;
import com.beldevex.server.srvapi.IIdDef;

public class THistOpLink extends DBOTableDef {

	final static public TableDef.FieldDef f_op_id = IIdDef.Helper.getFieldDef("op_id");
	final static public TableDef.FieldDef f_link_type = TableDef.FieldDef.createScalarField("link_type", TableDef.FieldDef.ColumnType.INT, true);
	final static public TableDef.FieldDef f_file_id = IIdDef.Helper.getFieldDef("file_id");
	
	{
		addField(1, f_op_id);
		addField(2, f_link_type);
		addField(3, f_file_id);		
		
		addPrimaryKey(4, "pk", new String[]{f_file_id.getName(), f_link_type.getName()});
	}
}
