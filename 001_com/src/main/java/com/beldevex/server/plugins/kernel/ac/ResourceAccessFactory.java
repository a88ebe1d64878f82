/*
 * Builds per-node access lists for a resource, every-id and access type, inheriting the parent
 * node's lists and applying the node's IACL rows. getChild reads one collection's rows into a
 * single ResSet and passes it through next for DENY, ALLOW and CALLOW, then cnext for
 * CANCEL_CALLOW; each step consumes one run of rows of its grant type, so rows must come grouped
 * in that order. Arrays stay ascending for binary search.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IResourceAccess;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.utils.ApiAlgs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ResourceAccessFactory extends TCFactoryHelper.IncrementalTCFactory<IResourceAccess>{

	
	public static class KeyType{
		
		private final long m_rsId;
		private final Consts.AccessType m_accType;
		private final long m_everyId;
		
		final static long MASK_29 = ((long)(1<<29)-1);
		
		
		public KeyType(long resourceId, long everyId, Consts.AccessType accessType) {
			m_rsId = resourceId;
			this.m_everyId = everyId;
			m_accType = accessType;
		}
		
		public long getResourceId() {
			return m_rsId;
		}

		public Consts.AccessType getAccessType() {
			return m_accType;
		}
		
		public long getEveryId() {
			return m_everyId;
		}
		
		public boolean equals(Object obj) {
			if(obj != null && obj instanceof KeyType){
				KeyType other = (KeyType)obj;
				boolean res = true;
				res &= m_rsId == other.m_rsId;
				res &= m_everyId == other.m_everyId;
				res &= m_accType.equals(other.m_accType); 
				return res;
			}else
				return false;
		}

		public int hashCode() {
			int res = 0;
			res ^= m_accType.ordinal();
			
			// Folds the 64-bit id to 29 bits by xoring three chunks, shifts it left 3 and xors in
			// the access type ordinal; everyId is not hashed. Example: id 5, ordinal 1 gives vId
			// 5, shifted to 40, hash 41.
			int vId = (int)(m_rsId & MASK_29);
			vId ^= (int)((m_rsId >> 29) & MASK_29);
			vId ^= (int)((m_rsId >> 58) & MASK_29);
			vId<<=3;
			res ^= vId;
			
			return res;
		}
	}
	
	/**
	 * The arrays are stored and returned as given, so they may be shared with child nodes and must
	 * not be changed.
	 */
	public static class ResourceAccess implements IResourceAccess{
		private long m_allowed[];
		private long m_callowed[];
		private long m_denied[];
		
		public ResourceAccess(long[] allowed, long[] callowed, long[] denied) {
			super();
			m_allowed = allowed;
			m_callowed = callowed;
			m_denied = denied;
		}

		@Override
		public long[] getAllowed() {
			return m_allowed;
		}

		@Override
		public long[] getCAllowed() {
			return m_callowed;
		}

		@Override
		public long[] getDenied() {
			return m_denied;
		}

		boolean isEmpty(){
			return 
				m_allowed.length == 0
				&& m_callowed.length == 0
				&& m_denied.length == 0;
		}

	}
	
	public ResourceAccessFactory() {
		super(SrvApiConsts.ReservedKeys.FILETYPE_IACL.getKey());
	}

	@Override
	protected ITreeCache.ITreeNodeItem getGroundInstance(ITreeCache.ITreeNode node, Class cls,
			Object key, final ICollectionHeader colHeader) {
		
		ResourceAccess res = new ResourceAccess(new long[0], new long[0], new long[0]);
		// With no collection the item is not delegated; with a collection it is delegated only
		// when there are no rows for this key.
		boolean bDelegated = null != colHeader;
		
		if(null != colHeader){
			ResourceAccess next = getChild(res, colHeader.getId(), (KeyType)key);
			if(next == null)
				bDelegated = true;
			else {
				bDelegated = false;
				res = next;
			}
		}
		
		return new TCFactoryHelper.TCItem<IResourceAccess>(res, getSize(res), bDelegated);
	}

	private long getSize(ResourceAccess res) {
		return 8 * (  
			res.getAllowed().length
			+ res.getCAllowed().length
			+ res.getDenied().length );
	}

	@Override
	protected ITreeCache.ITreeNodeItem getIncInstance(ITreeCache.ITreeNode node, Class cls,
			Object key, ITreeCache.ITreeNodeItem parent, final ICollectionHeader colHeader) {
		ResourceAccess res = (ResourceAccess)parent.getInterface();
		// Here the item is delegated whenever no new lists are built, with no collection or no
		// rows, and then it shares the parent's arrays.
		boolean bDelegated = null == colHeader;
		if(null != colHeader){
			ResourceAccess next = getChild(res, colHeader.getId(), (KeyType)key);
			if(null == next)
				bDelegated = true;
			else
				res = next;
		}
		return new TCFactoryHelper.TCItem<IResourceAccess>(res, getSize(res), bDelegated);
	}

	private ResourceAccess getChild(ResourceAccess parent, long colId, KeyType key) {
		long[] denied, allowed, callowed;
		IStmtContainer sc = SrvApiAlgs.getStmtContainer();
		try{
			ResSet rs = TIACL.PQGet.exec(sc, colId, key);
			if(!rs.next())
				return null;
			// New denies skip ids the parent already denied or allowed; new allows skip ids in the
			// new denied list; conditional allows skip only duplicates.
			denied = next(parent.getDenied(), parent.getAllowed(), rs, Consts.GrantType.DENY);
			allowed = next(parent.getAllowed(), denied, rs, Consts.GrantType.ALLOW);
			callowed = next(parent.getCAllowed(), null, rs, Consts.GrantType.CALLOW);
			callowed = cnext( callowed, rs );
		}finally{
			sc.close();
		}
		return new ResourceAccess(allowed, callowed, denied);
	}
	/**
	 *  Removes from callowed the ids cancelled by the CANCEL_CALLOW rows of rs; GRP_EVERYONE cancels all of them 
	 */
	private long[] cnext(long[] callowed, ResSet rs) {
		if ( callowed.length == 0 ){
	        return callowed;
	    }
		List<Long> chList = extract(null, null, rs, Consts.GrantType.CANCEL_CALLOW);
		if( chList.isEmpty() )
		    return callowed;
		// Works on a clone because the input may be the parent's shared array; only the first sz
		// entries are live.
		long[] copy = callowed.clone();
		
		int sz = copy.length;
	    for(Long l : chList){
	        long cancel = l;
	        if(cancel == SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()){
            	sz = 0;
            	break;
            }	        
	        // Removal shifts the tail left, keeping the live prefix sorted: {2,4,9} with cancel 4
	        // finds i=1, moves 9 into slot 1, and sz becomes 2, giving {2,9}.
	        int i = Arrays.binarySearch(copy, 0, sz, cancel);
	        if(i >= 0){
                System.arraycopy(copy, i + 1, copy, i, sz - i - 1);
                -- sz;
	        }
	    }
	    
		long res[];
		if(sz == copy.length)
			res = copy;
		else{
			res = new long[sz];
			System.arraycopy(copy, 0, res, 0, sz);
		}
		return res;
	}

	private long[] next(long[] parent, long[] distinct, ResSet rs, Consts.GrantType gt) {
		List<Long> chList = extract(parent, distinct, rs, gt);
		long[] res;
		// With no new ids the parent array itself is returned; otherwise the merged array is
		// re-sorted, e.g. parent {3,7} with ALLOW rows 5 and 7 gives {3,5,7}.
		if(chList.isEmpty()){
			res = parent;
		}else{
			res = new long[parent.length + chList.size()];
			System.arraycopy(parent, 0, res, 0, parent.length);
			Iterator<Long> iter = chList.iterator();
			for (int i = parent.length; i < res.length; i++) {
				res[i] = iter.next();
			}
			Arrays.sort(res);
		}
		return res;
	}

	private List<Long> extract(long[] parent, long[] distinct, ResSet rs,
			Consts.GrantType grantType) {
		boolean isAfterLast = true;
		try {
			isAfterLast = rs.getResultSet().isAfterLast();
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
		}
		
		// If the cursor is past the end or on another grant type, nothing is read and it does not
		// move, so this type's step adds nothing.
		if(isAfterLast || rs.getInt(2) != grantType.ordinal()  ){
			return Collections.emptyList();
		}
		List<Long> res = new ArrayList<Long>();

		// Column 1 is the id and column 2 the grant type ordinal; the loop leaves the cursor on
		// the first row of the next type or past the end.
		do{
			long v = rs.getLong(1);
			if( (parent == null ||  Arrays.binarySearch(parent, v) < 0)
				&& (null == distinct || Arrays.binarySearch(distinct, v) < 0) )
				res.add(v);
		}while(rs.next() && rs.getInt(2) == grantType.ordinal());
		return res;
	}

}
