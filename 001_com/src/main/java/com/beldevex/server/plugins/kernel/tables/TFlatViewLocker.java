/*
 * Records which nodes are held under which lock, as (lock_id, node_id) rows. Rows can be added
 * singly or in a batch; the whole table can be emptied, and the node ids held under any lock can
 * be listed. Each exec opens its own statement container and closes it in finally.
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
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.SrvApiAlgs;

import java.util.HashSet;
import java.util.Set;

public class TFlatViewLocker extends TableDef {
	
	public static final FieldDef lock_id = IIdDef.Helper.getFieldDef("lock_id");
	public static final FieldDef node_id = IIdDef.Helper.getFieldDef("node_id");

	
	public static class PQInsert extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QInsert(new SrvTable(TFlatViewLocker.class)
			.addCol(lock_id)
			.addCol(node_id)
			);
		}
		
		/**
		 * Adds one row for the lock with node id 0, so the lock is recorded without naming a node,
		 * and PQGetLockedNodes will then include 0.
		 */
		public static void exec(long id){
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				ps.setLong(1, id);
				ps.setLong(2, 0);
				ps.execute();
			} finally {
				sc.close();
			}
			
		}
		
		/**
		 * The same prepared statement is reused: parameters are rebound for each node and queued,
		 * then sent in one batch. With lockId 3 and nodeIds {5, 7}, rows (3,5) and (3,7) are
		 * inserted. A node id repeated in the array collides with key pk2.
		 */
		public static void exec(long lockId, long[] nodeIds){
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				for (long nodeId : nodeIds) {
					ps.setLong(1, lockId);
					ps.setLong(2, nodeId);
					ps.addBatch();
				}
				ps.executeBatch();
			} finally {
				sc.close();
			}
			
		}
		
		
	};
	
	public static class PQDelete extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QDelete(new SrvTable(TFlatViewLocker.class));
		}
		
		/**
		 * The delete has no where clause, so it removes every row of every lock.
		 */
		public static void exec(){
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQDelete.class);
				ps.execute();
			} finally {
				sc.close();
			}
			
		}
	};
	
	public static class PQGetLockedNodes extends PrepSql{
		@Override
		public QStatement buildSql() {
			return new QSelect()
			.joinLast(new SrvTable(TFlatViewLocker.class).addCol(node_id));
		}
		
		/**
		 * The HashSet collapses duplicates when several locks hold the same node.
		 */
		public static Set<Long> exec(){
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQGetLockedNodes.class);
				ResSet rs = ps.executeQuery();
				HashSet<Long> res = new HashSet<Long>();
				while(rs.next()){
					res.add(rs.getLong(1));
				}
				return res;
			} finally {
				sc.close();
			}
			
		}
	}
	
	
	/**
	 * In step order, a key on lock_id alone is created and node_id is added. That key is then
	 * dropped and replaced by pk2 over both columns, so one lock can hold many nodes, but each
	 * pair only once.
	 */
	public TFlatViewLocker() {
		addField(1, lock_id);
		addPrimaryKey(2, "pk", new String[]{lock_id.getName()});
		addField(3, node_id);
		deleteIndex(4, "pk");
		addPrimaryKey(5, "pk2", new String[]{lock_id.getName(), node_id.getName()});
	}
}
