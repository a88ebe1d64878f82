package com.beldevex.db.dml;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the statements and result sets made through it and closes them together.
 */
class StmtOwner {
	private final List<Object> m_open = new ArrayList<Object>();

	synchronized void add(Object stmtOrResSet) {
		m_open.add(stmtOrResSet);
	}

	synchronized void remove(Object stmtOrResSet) {
		m_open.remove(stmtOrResSet);
	}

	/** Closes everything in reverse order; the first failure is thrown after all are closed. */
	synchronized void closeAll() {
		RuntimeException first = null;
		for (int i = m_open.size() - 1; i >= 0; i--) {
			Object o = m_open.get(i);
			try {
				if (o instanceof ResSet)
					((ResSet) o).close();
				else if (o instanceof PrepStmt)
					((PrepStmt) o).closeStatement();
				else if (o instanceof Stmt)
					((Stmt) o).closeStatement();
			} catch (RuntimeException e) {
				if (null == first)
					first = e;
			}
		}
		m_open.clear();
		if (null != first)
			throw first;
	}
}
