/*
 * Defines the blob header table (id, diff algorithm, storage type, MIME type, version) and the
 * prepared statements that insert, read and delete one header by id. Each exec borrows a statement
 * container from SrvApiAlgs and closes it in a finally block, except the PQDelete overload that
 * takes the caller's container. Storage type is stored as a small integer: 0 for internal, 1 for
 * external.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QDelete;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiAlgs;

public class BlobHead extends TableDef {
	
	public static class PQInsert extends PrepSql{

		@Override
		public QStatement buildSql() {
			return new QInsert(new SrvTable(BlobHead.class)
				.addCol(id)
				.addCol(diffAlg)
				.addCol(storageType)
				.addCol(mimeType)
				.addCol(version)
			);
		}
		
		/**
		 * A null storage type is written as 0, the same as INTERNAL, and any other value is
		 * written as 1. Parameter positions follow the column order in buildSql.
		 */
		public static void exec(long vid, Integer vdiffAlg, IVersionedBlob.StorageType vstType, String vmimeType, int vver) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				ps.setLong(1, vid);
				ps.setNullable(2, diffAlg, vdiffAlg);
				ps.setNullable(3, storageType, (vstType == null || vstType.equals(IVersionedBlob.StorageType.INTERNAL))? 0:1);
				ps.setNullable(4, mimeType, vmimeType);
				ps.setObject(5, vver);
				ps.execute();
			}finally{
				sc.close();
			}
		}

	}
	
	public static class PQGet extends PrepSql{

		@Override
		public QStatement buildSql() {
			return new QSelect()
				.joinLast(new SrvTable(BlobHead.class)
					.addCol(diffAlg)
					.addCol(storageType)
					.addCol(mimeType)
					.addCol(version)
				)
				.where(new WhereClause()
					.andCompare("", id.getName(), "=")
				);
		}
		
		/**
		 * The select returns diff algorithm, storage type, MIME type and version, which are read
		 * back by position 1 to 4.
		 */
		public static IVersionedBlob.BlobHeadRec exec(long id)
		{
			IVersionedBlob.BlobHeadRec res = null;
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQGet.class);
				ps.setLong(1, id);
				ResSet rs = ps.executeQuery();
				// A missing row is reported by throwing EBlobHeadNotFound rather than by returning
				// null.
				if (!rs.next())
					throw new IVersionedBlob.EBlobHeadNotFound();
				res = new IVersionedBlob.BlobHeadRec();
				res.diffAlg = rs.getInt(1);
				// Any stored value other than 0 maps to EXTERNAL, mirroring the insert mapping;
				// for example, 1 reads back as EXTERNAL.
				res.storageType = (rs.getInt(2)==0)?IVersionedBlob.StorageType.INTERNAL:IVersionedBlob.StorageType.EXTERNAL;
				res.mimeType = rs.getString(3);
				res.ver = rs.getInt(4);
			} finally {
				sc.close();
			}
			return res;
		}
	}
	
	public static class PQDelete extends PrepSql{
	
		@Override
		public QStatement buildSql() {
			return new QDelete(new SrvTable(BlobHead.class)
				).where(new WhereClause()
					.andCompare("", id.getName(), "=")
				);
		}
	
		public static void exec(long id)
		{
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				exec(sc, id);
			} finally {
				sc.close();
			}
		}
	
		/**
		 * Runs on the caller's container and leaves closing it to the caller, so the delete can
		 * share that container with other statements.
		 */
		public static void exec(IStmtContainer sc, long id) {
			PrepStmt ps = sc.prepareStatement(PQDelete.class);
			ps.setLong(1, id);
			ps.execute();
		}
	}
	
	public static final FieldDef id = IIdDef.Helper.getFieldDef("id");
	
	public static final FieldDef diffAlg = FieldDef.createScalarField("diff_alg", FieldDef.ColumnType.INT, false);
		
	public static final FieldDef storageType = FieldDef.createScalarField("storage_type", FieldDef.ColumnType.SMALLINT, false);
	
	public static final FieldDef mimeType = FieldDef.createStringField("mime_type", FieldDef.ColumnType.NVARCHAR, 255, false, "");
	
	public static final FieldDef version = FieldDef.createScalarField("ver", FieldDef.ColumnType.INT, true, 0);

	public static final String PK = "pk";
	
	/**
	 * Fields are registered at positions 1 to 5, and the primary key named "pk" covers only the id
	 * column at position 6.
	 */
	public BlobHead() throws EDBObjectException {
		addField(1, id);
		addField(2, diffAlg);
		addField(3, storageType);
		addField(4, mimeType);
		addField(5, version);
		addPrimaryKey(6, PK, new String[]{id.getName()});
	}
}
