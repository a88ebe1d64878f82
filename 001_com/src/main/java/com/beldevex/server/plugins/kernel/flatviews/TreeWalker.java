/*
 * Walks the files below a given id breadth first, level by level, over the same file and
 * collection nesting, but without checking whether a file has children. ChildsWalker prepares one
 * statement up front and re-executes it for each parent id. TreeWalker queues the id of every file
 * it returns and asks for that id's children once the current level runs dry. AllFilesWalker is a
 * separate flat iterator over every file whose holding collection has an included type, whatever
 * its parent. finit returns the pooled connection.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IFinitable;

import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedList;

public class TreeWalker  implements Iterator<TreeWalkerItem>, IFinitable{
	
	private IChildsWalker m_childsWalker;
	private long m_peakId;
	private Iterator<TreeWalkerItem> m_current;
	/**
	 * Ids of returned files whose children have not been fetched yet, oldest first.
	 */
	private LinkedList<Long> m_queue;
	
	public static class ChildsWalker implements IChildsWalker, IFinitable{
		private Connection m_con;
		private StmtContainer m_sc;
		private PrepStmt m_ps;
		/**
		 * A null includedFiletypes leaves out the type filter, so collections of every type count.
		 */
		public ChildsWalker(long[] includedFiletypes) {
			m_con = SrvApiAlgs.getPooledConnection();
			m_sc = new StmtContainer(null, m_con, SrvApiAlgs.getIPrepSqlGetter());
			
			QSelect qsel = new QSelect()
				.joinLast(
					new SrvTable(TCollection.class, "C")
						.addCol(TCollection.type_id)
				)
				.joinByPrefix(
						QSelect.JoinType.INNER, "C", TCollection.id.getName(),
						TFile.parent_id.getName(),
						new SrvTable(TFile.class, "F")
						.addCol(TFile.id)
				)
				.orderBy(new OrderByClause().addCol("C",TCollection.type_id.getName()))
				;
			
			WhereClause wc = new WhereClause();
			wc.andCompare("C", TCollection.parent_id.getName(), "=");
			
			if (null != includedFiletypes){
				wc.and(new Expr.In("C", TCollection.type_id.getName(), includedFiletypes.length));
			}
			
			qsel.where(wc);
			
			m_ps = m_sc.prepareStatement(qsel.toString());
			
			if (null != includedFiletypes){
				// Parameter 1 is kept for the parent id, bound on each getChildsIterator call, so
				// type ids start at 2.
				int i = 2;
				for (long ftId : includedFiletypes) {								
					m_ps.setLong(i++, ftId);
				}
			}
		}

		@Override
		public Iterator<TreeWalkerItem> getChildsIterator(final long parentId) {			
			// Only parameter 1 changes per call; the type ids bound in the constructor stay in
			// place.
			m_ps.setLong(1, parentId);
			final ResSet rs = m_ps.executeQuery();
			Iterator<TreeWalkerItem> res = new Iterator<TreeWalkerItem>() {
				
				// The first row is read as the iterator is created, so hasNext needs no further
				// reads.
				private boolean m_bIs = rs.next();
				@Override
				public boolean hasNext() {
					return m_bIs;
				}

				@Override
				public TreeWalkerItem  next() {
					TreeWalkerItem res = new TreeWalkerItem();
					res.setParentId(parentId);
					res.setFiletypeId( (long) rs.getLong(1) );					
					res.setId( (long) rs.getLong(2) );
					// Advancing after the item is built keeps m_bIs telling whether a row is
					// waiting.
					m_bIs = rs.next();
					return res;
				}

				@Override
				public void  remove() {
				}
			};
			return res;
		}
		
		public void finit(){
			m_sc.close();
			SrvApiAlgs.returnPooledConnection(ApiStack.getApi(), m_con);
		}
		
	}
	
	public static interface IChildsWalker {
		Iterator<TreeWalkerItem> getChildsIterator(long peakId);
	}
	
	public static class AllFilesWalker implements Iterator<TreeWalkerItem>, IFinitable{
		private Connection m_con;
		private StmtContainer m_sc;
		private long[] m_includedFiletypes;
		private ResSet rs;
		private boolean m_bHasNext;
		public AllFilesWalker(long[] includedFiletypes) {
			m_includedFiletypes = includedFiletypes;
			m_con = SrvApiAlgs.getPooledConnection();
			m_sc = new StmtContainer(null, m_con, SrvApiAlgs.getIPrepSqlGetter());
			
			QSelect qsel = new QSelect()
				.joinLast(
					new SrvTable(TCollection.class, "C")
						.addCol(TCollection.parent_id)
						.addCol(TCollection.type_id)
				)
				.joinByPrefix(
						QSelect.JoinType.INNER, "C", TCollection.id.getName(), 
						TFile.parent_id.getName(), 
						new SrvTable(TFile.class, "F")
						.addCol(TFile.id)
				)
				.where(
						new WhereClause()
						.and(new Expr.In("C", TCollection.type_id.getName(), m_includedFiletypes.length))
				)
				.orderBy(new OrderByClause().addCol("C",TCollection.type_id.getName()))
				;
			
			PrepStmt ps = m_sc.prepareStatement(qsel.toString());
			// Here the In list is the only condition, so its values start at parameter 1.
			int i = 1;
			for (long ftId : m_includedFiletypes) {								
				ps.setLong(i++, ftId);
			}
			
			// The query runs once in the constructor; next then only steps through its rows.
			rs = ps.executeQuery();
			m_bHasNext = rs.next();
		}
		
		@Override
		public boolean hasNext() {
			return m_bHasNext;
		}

		@Override
		public TreeWalkerItem next() {
			TreeWalkerItem res = new TreeWalkerItem();
			// Columns are C.parent_id, C.type_id and F.id, so the parent comes from the row here
			// rather than from an argument.
			res.setParentId(rs.getLong(1));
			res.setFiletypeId(rs.getLong(2));
			res.setId(rs.getLong(3));
			m_bHasNext = rs.next();
			return res;
		}

		@Override
		public void  remove() {	
		}

		@Override
		public void  finit() {
			m_sc.close();
			SrvApiAlgs.returnPooledConnection(ApiStack.getApi(), m_con);
		}		
	}

	public TreeWalker(IChildsWalker childsWalker, long peakId) {
		m_childsWalker = childsWalker;
		m_peakId = peakId;
		
		m_queue = new LinkedList<Long>();		
		// The peak's own children form the first level; if there are none, hasNext is false at
		// once.
		m_current = m_childsWalker.getChildsIterator(m_peakId);
	}

	@Override
	public boolean hasNext() {
		return m_current.hasNext();
	}

	@Override
	public TreeWalkerItem next() {
		TreeWalkerItem res = m_current.next();
		m_queue.add( res.getId() );
		// Every returned id is queued, even if it has no children. A new query runs only once the
		// current iterator is exhausted, so one result of the shared statement is read at a time.
		// With peak P holding A and B, returning B empties P's level, so A's children are fetched
		// next, and B's follow if A has none.
		while (!m_queue.isEmpty() && !m_current.hasNext()) {
			m_current = m_childsWalker.getChildsIterator( m_queue.poll() );
		}
		return res;
	}

	@Override
	public void remove() {
		
	}

	@Override
	public void finit() {
		if (m_childsWalker instanceof IFinitable)
			((IFinitable)m_childsWalker).finit();
	}
}
