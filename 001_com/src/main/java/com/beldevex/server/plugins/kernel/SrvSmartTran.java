package com.beldevex.server.plugins.kernel;

import com.beldevex.db.dml.SmartTran;
import com.beldevex.server.srvapi.ISrvPrepSqlGetter;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * The server transaction over a pooled connection. Its inner extenders (PKEPTranInners) are popped
 * as committed before the database commit and pushed again after it, so data they flush goes into
 * the commit. After doNotCommit a commit rolls back instead.
 */
public class SrvSmartTran extends SmartTran implements ISrvSmartTran {

	private List<ISrvSmartTranFactory.ITranExtender> m_inners = new ArrayList<ISrvSmartTranFactory.ITranExtender>();
	private boolean m_doNotCommit;

	/**
	 * The SQL provider is taken in the callers' form; the statements of the transaction get their
	 * SQL as given.
	 */
	public SrvSmartTran(Connection con, ISrvPrepSqlGetter sqlGetter) {
		super(con);
	}

	/**
	 * The inner extenders, already pushed.
	 */
	public void setInners(List<ISrvSmartTranFactory.ITranExtender> inners) {
		m_inners = inners;
	}

	@Override
	public void doNotCommit() {
		m_doNotCommit = true;
	}

	public boolean isDoNotCommit() {
		return m_doNotCommit;
	}

	@Override
	public void commit() {
		for (int i = m_inners.size() - 1; i >= 0; i--)
			m_inners.get(i).pop(true);
		if (m_doNotCommit)
			super.rollback();
		else
			super.commit();
		for (ISrvSmartTranFactory.ITranExtender ext : m_inners)
			ext.push();
	}

	/**
	 * Pops the inner extenders as not committed and rolls back.
	 */
	public void rollbackAll() {
		try {
			for (int i = m_inners.size() - 1; i >= 0; i--)
				m_inners.get(i).pop(false);
		} finally {
			super.rollback();
		}
	}
}
