/*
 * Declares the columns for a user's secret level: a file reference to the user, built by
 * TFile.createRefField, and an integer level.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.tables.TFile;

public class FTSecretLevel {

	static public class TSecretLevel extends TableDef{
		
	}

	static public TableDef.FieldDef userId = TFile.createRefField("user_id");
	
	static public final TableDef.FieldDef userSecretLevel = 
		TableDef.FieldDef.createScalarField("user_secret_level"
			, TableDef.FieldDef.ColumnType.INT, false, null);

}
