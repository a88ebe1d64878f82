/*
 * Defines the blob version table. Each row records one version of a blob header and is keyed by
 * the parent header id together with the version number. ID_PARENT references BlobHead's primary
 * key through the FK_HEAD constraint.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.srvapi.IIdDef;

public class BlobVer extends TableDef {

	public static final FieldDef ID_PARENT = IIdDef.Helper.getFieldDef(
			"id_parent", true);
	
	public static final FieldDef CREATOR = IIdDef.Helper.getFieldDef(
			"creator", true);
		
	public static final FieldDef CREATED = FieldDef.createScalarField("created",
			FieldDef.ColumnType.LONG, true, 0L);
	
	public static final FieldDef VERSION = FieldDef.createScalarField("ver", FieldDef.ColumnType.LONG, true, 0);
	
	public static final FieldDef ID_BLOB = FieldDef.createScalarField("id_blob", FieldDef.ColumnType.LONG, false, null);
	
	public static final FieldDef FLAGS = FieldDef.createScalarField("flags", FieldDef.ColumnType.SMALLINT, false, null);

	public static final String PK = "pk";
	
	public static final String FK_HEAD = "fk_head";
	
	public static final String FK_BLOB = "fk_blob";
		
	/**
	 * FLAGS is registered at position 8, after the key definitions, so its position follows the
	 * foreign key rather than the other fields.
	 */
	public BlobVer() throws EDBObjectException {
		addField(1, ID_PARENT);
		addField(2, CREATOR );
		addField(3, CREATED );
		addField(4, VERSION );
		addField(5, ID_BLOB);
		addPrimaryKey(6, PK, new String[]{ID_PARENT.getName(), VERSION.getName()});
		addForeignKey(7, FK_HEAD, new String[]{ID_PARENT.getName()}, BlobHead.class.getName(), BlobHead.PK, true);
		addField(8, FLAGS);
	}

}
