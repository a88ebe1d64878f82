/*
 * Holds three shared field definitions for flat-view instance records. One refers to the view
 * definition, and the other two are a long instance id and an int instance version. All three are
 * built once in the static initializer.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.server.plugins.kernel.tables.TFile;

public class FTFlatViewInstanceInfo {
	public static final FieldDef flatViewDefId;
	public static final FieldDef instanceId;
	public static final FieldDef instanceVersion;
	
	public static class TFlatViewInstanceInfo extends TableDef {
		
	}
	
	static {
		// Unlike the two scalar fields below, this one is created through TFile.createRefField.
		flatViewDefId = TFile.createRefField("flat_view_def_id");
		instanceId = FieldDef.createScalarField("instance_id", ColumnType.LONG, false);
		instanceVersion = FieldDef.createScalarField("instance_version", ColumnType.INT, false);
	}
	
}
