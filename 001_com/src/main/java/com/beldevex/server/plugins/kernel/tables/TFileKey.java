/*
 * Stores candidate keys for files, one row per file id with its parent id, the key as entered and
 * an upper-case copy used for case-insensitive lookup. PQInsert writes such a row, and
 * PQGetCountByName counts active files whose upper-case key matches inside collections of a given
 * type. UniqueNameTrigger runs when the key field changes. For an existing file, it only lets the
 * system user or an administrator make the change. It then fills key_upper from the new key, so
 * stored rows and lookups both compare upper-case text.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.fields.IField;

/**
 * Candidate key table definition.
 * Standard fields:
 * id: reference to parent file(TFile)
 * fkey: candidate key value.
 * key_upper: candidate key value in upper case.
 */
public class TFileKey extends TBase {
	/**
	 * Both key columns copy the type and size of TFile.name, so a key can be as long as a file
	 * name.
	 */
	public static final FieldDef key_upper = FieldDef.createStringField("key_upper", TFile.name.getType(), TFile.name.getSize(), false, null);
	public static final FieldDef key = FieldDef.createStringField("fkey", TFile.name.getType(), TFile.name.getSize(), false, null);
	
    /**
     * Fields are added at successive versions after the base: if getVersion() returns 3, key_upper
     * is added at 4 and key at 5.
     */
    public TFileKey() {
    	int v = getVersion();
    	v++;
    	addField(v, key_upper);
    	v++;
    	addField(v, key);
    }

	public static class PQInsert extends com.beldevex.db.dml.PrepSql {
		public QStatement buildSql() {
			// The column order id, parent_id, key, key_upper sets parameter indexes 1 to 4 used in
			// exec.
			return new QInsert(new SrvTable(TFileKey.class).addCol(id).addCol(TFileKey.parent_id).addCol(key).addCol(key_upper));
		}
	
		/**
		 * key must not be null, because toUpperCase is called on it. The statement container is
		 * closed in finally even if execute throws.
		 */
		public static void exec(long id, long parentId, String key) {
			StmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				ps.setLong(1, id);
				ps.setLong(2, parentId);
				ps.setObject(3, key);
				// Uses the same String.toUpperCase() as UniqueNameTrigger, so inserted rows and
				// trigger-set rows compare alike.
				ps.setObject(4, key.toUpperCase());
				ps.execute();
			} finally {
				sc.close();
			}
		}
	}

	public static class PQGetCountByName extends com.beldevex.db.dml.PrepSql {
		public QStatement buildSql() {
			// Joins collections C to their active files F by parent_id, then to key rows FK by
			// file id. Parameter 1 is the collection type and parameter 2 is compared to
			// key_upper.
			return new QSelect() //
				.joinLast(new SrvTable(TCollection.class, "C")) //
				.joinByPrefix(QSelect.JoinType.INNER, "C", TCollection.id.getName(), TFile.parent_id.getName(), new FTFile.ActiveFiles("F")) //
				.joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), TFileKey.id.getName(), new SrvTable(TFileKey.class, "FK").addCol(TFileKey.id.getName())) //
				.where(new WhereClause().andCompare("C",TCollection.type_id.getName(),"=").andCompare("FK",TFileKey.key_upper.getName(),"="));
		}
	
		/**
		 * name is compared to key_upper as given, so it must already be upper case to match. The
		 * count comes from stepping through every result row, for example two matching active
		 * files give 2, and no match gives 0.
		 */
		public static int exec(long typeId, String name) {
			int res = 0;
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQGetCountByName.class);
				ps.setLong(1, typeId);
				ps.setObject(2, name);
				ResSet rs = ps.executeQuery();

				while( rs.next() ) {
					++res;
				}
			} finally {
				sc.close();
			}
			return res;
		}
	}
	
	public static class UniqueNameTrigger extends FileFieldTrigger {

		public UniqueNameTrigger() {
			super(0L, FTFile.f_fkey);
		}

		@Override
		public void execute(IFileData data, IField field) {

			// only administrators may change the key of an existing file
			Long fileId = (Long)data.getOldFieldData(TFile.id);
			if( null != fileId ) {
				
				long usrId = SrvApiAlgs.getICurrentUser().getCurrentUserID();
				// The system user bypasses the membership check.
				if ( SrvApiConsts.ReservedKeys.SYSTEM.getKey() != usrId) {
					IUserMembership um = (IUserMembership) SrvApiAlgs.getITreeCache().getNode(fileId)
							.getNodeItem(IUserMembership.class, usrId).getInterface();
					
					if( !um.getExpandedMembership().contains(SrvApiConsts.Groups.Administrators.id)) {
						throw new EFiles.EOnlyAdminCanChangeThisField(field.getName());
					}
				}
			}
			
			// key_upper is set only when the new key is non-null; a null key leaves it unchanged.
			String key = (String)field.getDbValue(data);
			if( null != key )
				data.setFieldData(TFileKey.key_upper, key.toUpperCase());
		}
	}

}
