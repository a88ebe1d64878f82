/*
 * Declares a table of (instance_id, file_id) pairs that link files to flat-view instances, with
 * one prepared-statement class per operation: list a file's instances, insert a pair, delete a
 * pair, delete all pairs of an instance, and test whether a pair exists. Each class builds its SQL
 * in buildSql. Its static exec prepares that statement by class, binds parameters in placeholder
 * order and closes the statement container in a finally block, so the container is released even
 * when execution throws.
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
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector.InstanceInfo;

import java.util.ArrayList;
import java.util.List;

public class TFlatViewInstanceAssociation extends TableDef {
	
	public final static FieldDef instance_id = FieldDef.createScalarField("instance_id", ColumnType.LONG, true);
	public final static FieldDef file_id = FieldDef.createScalarField("file_id", ColumnType.LONG, true);
	
	/**
	 * Joins TFlatViewInstanceConnection rows to association rows on instance_id and keeps those
	 * whose association file_id equals the parameter. Result columns: 1 flat_view_def_id, 2
	 * instance_version, 3 instance_id, 4 the connection's file_id.
	 */
	public static class PQGet extends PrepSql{
		public QStatement buildSql() {
			QSelect res = new QSelect()
			.joinLast(new SrvTable(TFlatViewInstanceConnection.class, "C")
					.addCol(TFlatViewInstanceConnection.flat_view_def_id)
					.addCol(TFlatViewInstanceConnection.instance_version)
					.addCol(TFlatViewInstanceConnection.instance_id)
					.addCol(TFlatViewInstanceConnection.file_id))
			.joinByPrefix(QSelect.JoinType.INNER, "C", TFlatViewInstanceConnection.instance_id.getName(), TFlatViewInstanceAssociation.instance_id.getName(), 
					new SrvTable(TFlatViewInstanceAssociation.class, "I"))
			.where(new WhereClause().andCompare("I", TFlatViewInstanceAssociation.file_id.getName(), "="));
			return res;
		}

		public static List<InstanceInfo> exec(long fileId) {
			ArrayList<InstanceInfo> res = new ArrayList<IFlatViewFileSystemConnector.InstanceInfo>();
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGet.class);
				ps.setLong(1, fileId);
				ResSet rs = ps.executeQuery();
				while(rs.next()){
					InstanceInfo ii = new InstanceInfo();
					// holderId comes from the connection row's file_id, which need not equal the
					// fileId passed in.
					ii.holderId = rs.getLong(4);
					ii.flatViewDefId = rs.getLong(1);
					ii.instanceVersion = rs.getInt(2);
					ii.instanceId = rs.getLong(3);
					res.add(ii);				
				}
			}finally{
				sc.close();
			}
			
			return res;
		}
	}
	
	/**
	 * The column order file_id, instance_id fixes the bind order in exec; inserting a pair that
	 * already exists breaks the primary key on both columns.
	 */
	public static class PQInsert extends PrepSql{
		public QStatement buildSql() {
			return new QInsert(new SrvTable(TFlatViewInstanceAssociation.class)
					.addCol(TFlatViewInstanceAssociation.file_id)
					.addCol(TFlatViewInstanceAssociation.instance_id));
		}

		public static void exec(long fileId, long instanceId) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				ps.setLong(1, fileId);
				ps.setLong(2, instanceId);
				ps.execute();
			}finally{
				sc.close();
			}			
		}
	}
	
	/**
	 * Removes at most one row, since both key columns are matched; a missing pair deletes nothing,
	 * and exec reports nothing either way.
	 */
	public static class PQDeleteAssociation extends PrepSql{
		public QStatement buildSql() {
			return new QDelete(new SrvTable(TFlatViewInstanceAssociation.class))
			.where(new WhereClause().andCompare("", TFlatViewInstanceAssociation.file_id.getName(), "=")
					.andCompare("", TFlatViewInstanceAssociation.instance_id.getName(), "="));
		}

		public static void exec(long fileId, long instanceId) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQDeleteAssociation.class);
				ps.setLong(1, fileId);
				ps.setLong(2, instanceId);
				ps.execute();
			}finally{
				sc.close();
			}			
		}
	}
	
	/**
	 * Removes every file association of one instance; the idx_instance index built in the
	 * constructor covers this instance_id filter.
	 */
	public static class PQDeleteInstance extends PrepSql{
		public QStatement buildSql() {
			return new QDelete(new SrvTable(TFlatViewInstanceAssociation.class))
			.where(new WhereClause().andCompare("", TFlatViewInstanceAssociation.instance_id.getName(), "="));
		}

		public static void exec(long instanceId) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQDeleteInstance.class);
				ps.setLong(1, instanceId);
				ps.execute();
			}finally{
				sc.close();
			}			
		}
	}
	
	public static class PQGetInstance extends PrepSql {
		public QStatement buildSql() {
			QSelect res = new QSelect()
			.joinLast(new SrvTable(TFlatViewInstanceAssociation.class, "")
						.addCol(TFlatViewInstanceAssociation.instance_id))
			.where(new WhereClause().andCompare("", TFlatViewInstanceAssociation.file_id.getName(), "=")
					.andCompare("", TFlatViewInstanceAssociation.instance_id.getName(), "="));
			return res;
		}

		/**
		 * Returns true when the pair exists, judged only by whether the result has a first row.
		 */
		public static boolean exec(long fileId, long instanceId) {
			boolean res;
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGetInstance.class);
				ps.setLong(1, fileId);
				ps.setLong(2, instanceId);
				ResSet rs = ps.executeQuery();
				res = rs.next();
			}finally{
				sc.close();
			}
			return res;
		}
	}
	
    public TFlatViewInstanceAssociation() {
    	// Columns come first, then the composite primary key and the instance_id index that use
    	// them. Starting from version 3, the four steps take 4, 5, 6 and 7.
    	int v = getVersion();
    	v++;addField(v, instance_id);
    	v++;addField(v, file_id);
    	v++;addPrimaryKey(v, "pk", new String[]{instance_id.getName(), file_id.getName()});
    	v++;addIndex(v, "idx_instance", new String[]{instance_id.getName()}, false, true);
    }
}
