/*
 * Back-fills the workflow close date of closed files. A select joins the file table to the
 * workflow table and keeps rows whose state equals CLOSED's database value and whose close date is
 * null. A batched update then copies each row's modification time into close_datetime for the
 * matching workflow id. Both statements come from one StmtContainer, which the finally block
 * closes even if a step throws.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiAlgs;

public class Upgrade_001_02 extends DataPreparationProcedure {

	public Upgrade_001_02() {
		super(Upgrade_001_02.class.getName());
	}

	@Override
	public void run() throws Exception {
		StmtContainer st = SrvApiAlgs.getStmtContainer();
		try {
			{
				// Columns are selected in addCol order, so id is result column 1 and modified is
				// column 2; the getLong calls below depend on that order.
				SrvTable srvTable = new SrvTable(TFile.class, "F");
				srvTable.addCol(TFile.id);
				srvTable.addCol(TFile.modified);
				
				SrvTable workflow = new SrvTable(TFileWorkflow.class, "FW");
				
				QSelect select = new QSelect().joinLast(srvTable);
	
				// Inner join from alias F to alias FW, pairing the file id with the workflow id.
				select.joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), TFileWorkflow.id.getName(), workflow);
				WhereClause where = new WhereClause().and(
						new Expr.IsNull("FW",TFileWorkflow.close_datetime.getName(),true))
						.andCompare("F",TFile.state.getName(), "=");
				select.where(where);
				
				PrepStmt prepSW = st.prepareStatement(select.toString());
				
				QUpdate update = new QUpdate(new SrvTable(TFileWorkflow.class).addCol(TFileWorkflow.close_datetime));
				// Empty prefix because the update table has no alias; parameter 1 is
				// close_datetime and parameter 2 is the id.
				update.where(new WhereClause().andCompare("", TFileWorkflow.id.getName(), "="));				
				PrepStmt prepUW = st.prepareStatement(update.toString());
				
				prepSW.setObject(1, FTFile.State.CLOSED.getDbValue());

				ResSet rsw = prepSW.executeQuery();
				// closed files without a close date get their modification time as close date
				while(rsw.next()){
					// Example: a row with id 42 and modified 5000 queues close_datetime 5000 for
					// workflow id 42.
					prepUW.setLong(1,rsw.getLong(2));
					prepUW.setLong(2,rsw.getLong(1));
					prepUW.addBatch();
				}
				// The batch runs once after the loop; with no matching rows it is empty.
				prepUW.executeBatch();
			}
		} finally {
			st.close();
		}
	}
}
