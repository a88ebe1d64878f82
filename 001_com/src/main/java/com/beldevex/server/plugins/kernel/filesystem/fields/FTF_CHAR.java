/*
 * Declares a fixed-length string field whose column is a CHAR of the given maximum length.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.db.ddl.TableDef;

public class FTF_CHAR extends FTF_SIMPLE {

	public FTF_CHAR() {}
	public FTF_CHAR(String name, int maxLen) {
		setFieldDef(TableDef.FieldDef.createStringField(name, TableDef.FieldDef.ColumnType.CHAR, maxLen, false, null));
	}
}
