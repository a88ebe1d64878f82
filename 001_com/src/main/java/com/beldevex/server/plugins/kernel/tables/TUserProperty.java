/*
 * Keeps binary property values per user, keyed by user id, a parent id and a name id. Statements
 * insert a value, read one, delete one, and list the users holding a property. Reads and deletes
 * share getWhereClause, which fixes the bind order as parent, name, then user. Each exec takes a
 * statement container from SrvApiAlgs2 and closes it in finally.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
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
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.SrvApiAlgs2;
import com.beldevex.utils.ApiAlgs;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class TUserProperty extends TableDef {
	static public class PQInsert extends PrepSql{

		@Override
		public QStatement buildSql() {
			return new QInsert(new SrvTable(TUserProperty.class)
					.addCol(user_id)
					.addCol(parent_id)
					.addCol(name_id)
					.addCol(data)
					);
		}
		
		/**
		 * Binds in insert column order, user first, unlike the where-clause statements below. The
		 * blob is bound through the raw JDBC statement's setBytes, and an SQLException from it
		 * goes to ApiAlgs.rethrowException.
		 */
		public static void exec(long userId, long parentId, long nameId, byte[] data){
			IStmtContainer sc = SrvApiAlgs2.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				ps.setLong(1, userId);
				ps.setLong(2, parentId);
				ps.setLong(3, nameId);
				try {
					ps.getStatement().setBytes(4, data);
				} catch (SQLException e) {
					ApiAlgs.rethrowException(e);
				}
				ps.execute();
			} finally {
				sc.close();
			}
		}
	}

	/**
	 * Uses an empty table prefix. Parameter positions follow the call order: parent_id is 1,
	 * name_id 2 and, when useUserId is set, user_id 3.
	 */
	static WhereClause getWhereClause(boolean useUserId) {
		WhereClause wc = new WhereClause();
		wc.andCompare("", parent_id.getName(),"=");
		wc.andCompare("", name_id.getName(), "=");
		if(useUserId)
			wc.andCompare("", user_id.getName(), "=");
		return wc;
	}

	/**
	 * Returns the ids of all users holding the property, collected into a HashSet so duplicate
	 * rows count once; the set is empty when none match.
	 */
	static public class PQGetUsers extends PrepSql{

		@Override
		public QStatement buildSql() {
			return new QSelect().joinLast(new SrvTable(TUserProperty.class).addCol(user_id))
					.where(getWhereClause(false));
		}
		
		public static Set<Long> exec(Long parentId, Long nameId){
			
			Set<Long> res = new HashSet<Long>();
			IStmtContainer sc = SrvApiAlgs2.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGetUsers.class);
				ps.setLong(1, parentId);
				ps.setLong(2, nameId);
				
				ResSet rs = ps.executeQuery();
				while(rs.next()){
					res.add(rs.getLong(1));
				}
			} finally {
				sc.close();
			}
			return res;
		}
	}
	
	static public class PQGet extends PrepSql{

		@Override
		public QStatement buildSql() {
			return new QSelect().joinLast(new SrvTable(TUserProperty.class).addCol(data))
					.where(getWhereClause(true));
		}
		
		/**
		 * Turns the no-row marker into null, so a missing row and a stored null both read as null.
		 * Use exec2 to tell them apart.
		 */
		public static byte[] exec(Long userId, Long parentId, Long nameId){
			Object res = exec2(userId, parentId, nameId);
			if(res instanceof VNone)
				res = null;
			return (byte[]) res;
		}

		/**
		 * Returns the first row's bytes, which may be null for a null column, or a VNone when no
		 * row matches.
		 */
		public static Object exec2(Long userId, Long parentId, Long nameId){
			IStmtContainer sc = SrvApiAlgs2.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGet.class);
				ps.setLong(1, parentId);
				ps.setLong(2, nameId);
				ps.setLong(3, userId);
				ResSet rs = ps.executeQuery();
				try {
					if(rs.next())
						return rs.getResultSet().getBytes(1);
				} catch (Exception e) {
					ApiAlgs.rethrowException(e);
					return null;
				}
				return new VNone();
			} finally {
				sc.close();
			}
		}
	}

	static public class PQDelete extends PrepSql{

		@Override
		public QStatement buildSql() {
			return new QDelete(new SrvTable(TUserProperty.class))
				.where(TUserProperty.getWhereClause(true));
		}
		/**
		 * Removes every row matching the user, parent and name ids; the parent and name are bound
		 * before the user, as getWhereClause requires.
		 */
		public static void exec(long userId, long parentId, long nameId){
			IStmtContainer sc = SrvApiAlgs2.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQDelete.class);
				ps.setLong(1, parentId);
				ps.setLong(2, nameId);
				ps.setLong(3, userId);
				ps.execute();
			} finally {
				sc.close();
			}
		}
	}
	
	static final public FieldDef user_id = IIdDef.Helper.getFieldDef("user_id");
	static final public FieldDef parent_id = IIdDef.Helper.getFieldDef("parent_id");
	static final public FieldDef name_id = IIdDef.Helper.getFieldDef("name_id");
	static final public FieldDef data = FieldDef
		.createScalarField("data", ColumnType.BLOB, true);

	/**
	 * Registers the four columns as items 1 to 4 and the index on user_id and parent_id as item 5.
	 */
	public TUserProperty() {
		addField(1,user_id);
		addField(2,parent_id);
		addField(3,name_id);
		addField(4,data);
		addIndex(5, "user_parent_idx", new String[] {user_id.getName(), parent_id.getName()} 
				, false, true);
	}
}
