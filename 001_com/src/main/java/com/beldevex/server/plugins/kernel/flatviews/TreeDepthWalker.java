/*
 * Walks the files below a given id depth first and returns only files, never the collections
 * between them; a file's children are the files in its child collections whose type is in a given
 * list. ChildsWalker runs one joined query per parent id. It returns each child file already
 * flagged with whether it has a non-empty child collection of an included type. getNext uses that
 * flag to choose between descending and moving on, and keeps unfinished levels on a stack, so
 * files come out in pre-order. finit hands the pooled connection back.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.db.ddl.ResultSetWalker;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IFinitable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

public class TreeDepthWalker implements Iterator<TreeWalkerItem>, IFinitable{
	
	/**
	 * Iterators of ancestor levels that are suspended while a deeper level is read; the top is the
	 * nearest ancestor.
	 */
	private Stack<Iterator<TreeDepthWalkerItem>> m_stack;
	/**
	 * Level being read; null once the whole tree is done, which is exactly what hasNext reports.
	 */
	private Iterator<TreeDepthWalkerItem> m_current;
	private IChildsWalker m_childs;
	static class TreeDepthWalkerItem extends TreeWalkerItem{
		/**
		 * True when the file has at least one child collection of an included type whose size is
		 * neither null nor zero; getNext descends only when it is true.
		 */
		boolean m_bHaveChilds;

		public boolean isHaveChilds() {
			return m_bHaveChilds;
		}

		public void setHaveChilds(boolean bHaveChilds) {
			this.m_bHaveChilds = bHaveChilds;
		}
	}
	
	public static class ChildsWalker implements IChildsWalker, IFinitable{

		private long[] m_ftypes;
		/**
		 * Same ids as m_ftypes, used for lookups in addRow; the query filters only C1 by type, so
		 * this set is the only type check on C2.
		 */
		private HashSet<Long> m_setOfTypes;
		private Connection m_con;
		private StmtContainer m_sc;
		private String m_req;
		
		public ChildsWalker(long[] ftypes) {
			// Columns are 1 C1.type_id, 2 F.id, 3 C2.size and 4 C2.type_id. The left join gives
			// one row per child collection of each file, or one row with nulls if the file has
			// none. Ordering by F.id keeps a file's rows together, as the walker groups them.
			QSelect qSel = new QSelect()
			  .joinLast(
			    new SrvTable(TCollection.class, "C1")
			     .addCol(TCollection.type_id)
			  )
			  .joinByPrefix(
					  QSelect.JoinType.INNER, "C1", 
					  TCollection.id.getName(), 
					  TFile.parent_id.getName(), 
					  new SrvTable(TFile.class, "F")
					   .addCol(TFile.id)
			  )
			  .joinByPrefix(
					  QSelect.JoinType.LEFT_OUTER, "F",
					  TFile.id.getName(),
					  TCollection.parent_id.getName(),
					  new SrvTable(TCollection.class, "C2")
					   .addCol(TCollection.size)
					   .addCol(TCollection.type_id)
					  
			  )
			  .where(new WhereClause()
					  .andCompare("C1", TCollection.parent_id.getName(), "=")
					  .and(new Expr.In("C1", TCollection.type_id.getName() , ftypes.length))
			  )
			  .orderBy(new OrderByClause().addCol("F", TFile.id.getName()))
			  ;				
			m_ftypes = ftypes;
			m_setOfTypes = new HashSet<Long>();
			for (long ft : ftypes)
				m_setOfTypes.add(ft);
			// The pooled connection is held from construction until finit.
			m_con = SrvApiAlgs.getPooledConnection();
			m_sc = new StmtContainer(null, m_con, SrvApiAlgs.getIPrepSqlGetter());
			m_req = qSel.toString();
		}
		
		public Iterator<TreeDepthWalkerItem> getChildsIterator(final long parentId) {		
			try {
				final ResultSet rs = getResultSet(parentId);
				ResultSetWalker<TreeDepthWalkerItem> walker = new ResultSetWalker<TreeDepthWalkerItem>(
						new ResultSetWalker.IObjectFactory<TreeDepthWalkerItem>() {						
							@Override
							public TreeDepthWalkerItem createObject(ResultSet rs) {
								TreeDepthWalkerItem res = new TreeDepthWalkerItem();
								try {
									// Column 2 is the file id and column 1 the type of the
									// collection holding it; parentId is the id the query was run
									// for.
									res.setId(rs.getLong(2));
									res.setFiletypeId(rs.getLong(1));
								} catch (SQLException e) {
									ApiAlgs.rethrowException(e);
								} 
								res.setParentId(parentId);									
								res.setHaveChilds(false);
								return res;
							}
							
							@Override
							public void addRow(TreeDepthWalkerItem obj, ResultSet rs) {
								try {									
									// A null C2.type_id is the left join's row of nulls, meaning
									// the file has no child collection at all.
									long typeId = rs.getLong(4);
									if (rs.wasNull())
										return;
									if (!m_setOfTypes.contains(typeId))
										return;									
									int sz = rs.getInt(3);
									// Null size counts as empty, as does zero; a file with
									// included collections of sizes 0 and 5 ends with the flag
									// true, since it is ORed across its rows.
									boolean bEmpty = rs.wasNull();
									if (!bEmpty)
										bEmpty = (0 == sz);								
									obj.setHaveChilds(obj.isHaveChilds() || !bEmpty);
								} catch (SQLException e) {
									ApiAlgs.rethrowException(e);
								}
							}
						}, 
						rs,
						2);
				return walker;
			} catch (SQLException e) {
				ApiAlgs.rethrowException(e);
			}
			return null;
		}

		private ResultSet getResultSet(long parentId) {
			PrepStmt ps = m_sc.prepareStatement(m_req);
			// Parameter 1 is C1.parent_id and the rest fill the In list in m_ftypes order,
			// matching the placeholder order of the where clause.
			int i = 1;
			ps.setLong(i++, parentId);
			for (long ft : m_ftypes) {								
				ps.setLong(i++, ft);
			}
			return ps.executeQuery().getResultSet();
		}

		@Override
		public void finit(){
			m_sc.close();
			SrvApiAlgs.returnPooledConnection(ApiStack.getApi(), m_con);
		}
	}	
	
	public TreeDepthWalker(long[] ftypes, long peakId) {
		this(new ChildsWalker(ftypes), peakId);
	}

	public TreeDepthWalker(IChildsWalker cw, long peakId) {
		m_childs = cw;
		m_stack = new Stack<Iterator<TreeDepthWalkerItem>>();
		m_current = cw.getChildsIterator(peakId);
		// If the peak has no children, m_current becomes null, so hasNext is false from the start.
		if (!m_current.hasNext())
			m_current = null;
	}

	@Override
	public boolean hasNext() {
		return null != m_current;
	}

	@Override
	public TreeWalkerItem next() {
		final TreeDepthWalkerItem res = getNext();
		return res;
	}

	/**
	 * With peak P holding files A and B, where only A has a child A1: A is returned and P's
	 * iterator is pushed. A1 is returned, and since its level is then empty, P's iterator is
	 * popped. B follows, after which the stack is empty and iteration ends, giving A, A1, B.
	 */
	TreeDepthWalkerItem getNext() {
		// Calls after the end return null instead of throwing.
		if (null == m_current)
			return null;
		TreeDepthWalkerItem res = m_current.next();
		if (res.m_bHaveChilds){
			m_stack.push(m_current);
			m_current = m_childs.getChildsIterator(res.getId());
		} else {
			// Exhausted levels are dropped until one still has files or no ancestor is left.
			while (!m_current.hasNext() && !m_stack .isEmpty()) {
				m_current = m_stack.pop();
			}
			// Nothing remains anywhere, so the walk ends here.
			if (!m_current.hasNext()){
				if (m_current instanceof IFinitable){
					((IFinitable)m_current).finit();
				}
				m_current = null;
			}
		}
		return res;
	}

	@Override
	public void  remove() {
	}

	@Override
	public void  finit() {
		// Releases the child walker's connection; an IChildsWalker that is not IFinitable needs
		// nothing here.
		if (m_childs instanceof IFinitable)
			((IFinitable)m_childs).finit();
	}
	
	interface IChildsWalker{
		Iterator<TreeDepthWalkerItem> getChildsIterator(long peakId);
	}
}
