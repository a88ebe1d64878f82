/*
 * Defines a per-user statistics table that adds a long last_visit_time column to the columns it
 * inherits, plus three prepared statements that read, insert and delete a row by id. Each
 * statement class builds its SQL through the query builder in buildSql and runs it from a static
 * exec method. That method takes a statement container, binds parameters by position, and closes
 * the container in a finally block even when the call fails.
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
import com.beldevex.server.srvapi.SrvApiAlgs;

public class TUserStat extends TBase {

	public static final TableDef.FieldDef last_visit_time = TableDef.FieldDef.createScalarField("last_visit_time", TableDef.FieldDef.ColumnType.LONG, false);
	
	public TUserStat(){
		// Registers the column under the version after the one getVersion currently returns.
		addField(getVersion()+1, last_visit_time);
	}

	public static class PQGet extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QSelect()
				.joinLast(new SrvTable(TUserStat.class).addCol(last_visit_time))
				.where(new WhereClause().andCompare(
						"", id.getName(), "="));
		}
		public static Long exec(long id) {
			Long res = null;
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGet.class);
				ps.setLong(1, id);
				ResSet rs = ps.executeQuery();
				// Returns null when no row matches the id, otherwise the first selected column,
				// last_visit_time.
				if(rs.next()){
					res = rs.getLong(1);
				}
			}finally{
				sc.close();
			}
			return res;
		}
	}

	public static class PQInsert extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QInsert(new SrvTable(TUserStat.class)
				.addCol(id.getName())
				.addCol(parent_id.getName())
				.addCol(last_visit_time.getName()));
		}
		public static void exec(long id, long parentId, long lastVisitTime) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				// Parameter positions follow the addCol order in buildSql: id, parent_id, then
				// last_visit_time.
				ps.setLong(1, id);
				ps.setLong(2, parentId);
				ps.setLong(3, lastVisitTime);
				ps.execute();
			}finally{
				sc.close();
			}
		}		
	}

	public static class PQDelete extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QDelete(new SrvTable(TUserStat.class))
				.where(new WhereClause().andCompare(
						"", id.getName(), "="));
		}
		public static void exec(long id) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQDelete.class);
				ps.setLong(1, id);
				ps.execute();
			}finally{
				sc.close();
			}
		} 
	}
}
