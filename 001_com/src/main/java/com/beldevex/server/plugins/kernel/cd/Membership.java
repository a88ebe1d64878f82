/*
 * Lists the members of a group within a collection. It runs the prepared query class given to the
 * constructor and writes each result as a row of id, parent id, name and membership id. The
 * filetype and column names are fixed per instance.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiAlgs;

import java.util.ArrayList;

public class Membership extends  GACCustomDataset {
	
	/**
	 * Column names in the order addMembers writes each row.
	 */
	final static String[] COL_NAMES = {TBase.id.getName() , TBase.parent_id.getName(), 
										TFile.name.getName(), "membership_id" };
	
	private long m_filetypeId;
	private Class<? extends PrepSql> m_queryCls;	

	public Membership( long ftId, Class<? extends PrepSql> queryCls, String[] colNames) 
	{
		super( colNames );
		
		m_filetypeId = ftId;
		m_queryCls = queryCls;
	}


	@Override
	protected void addMembers(LongListResponse res, long parentId, long colId,
			LongListRequest req) {
		
		// The request must be a CollectionViewRequest whose first argument is a Long group id. The
		// query binds the collection id first and the group id second.
		long groupId = (Long) ((CollectionViewRequest)req).getArgs().get(0);
		
		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			PrepStmt ps = sc.prepareStatement( m_queryCls );
			ps.setLong( 1, colId );
			ps.setLong( 2, groupId );
			ResSet rs = ps.executeQuery();
			ArrayList<Object> row = new ArrayList<Object>();
			// Query columns are reordered: column 2 becomes the id, parentId is repeated as the
			// parent id, column 3 is the name and column 1 the membership id. wasNull passes SQL
			// NULLs on as null instead of 0, and the row list is reused and cleared after each
			// addRow.
			while ( rs.next() ) {
				long val = rs.getLong( 2 );
				row.add( rs.wasNull() ? null : (Long)val );
			
				row.add( parentId );
				
				row.add( rs.getObject( 3 ) );
				
				val = rs.getLong( 1 );
				row.add( rs.wasNull() ? null : (Long)val );
				
				res.addRow( row );
				
				row.clear();
			}
		} finally {
			sc.close();
		}
		
		
	}

	@Override
	long getStartNodeId( LongListRequest req ) 
	{
		return ((CollectionViewRequest)req).getParentId();
	}

	/**
	 * The filetype comes from the constructor, whatever the request holds.
	 */
	@Override
	protected long getFiletypeId( LongListRequest req ) {	
		return m_filetypeId;
	}



}
