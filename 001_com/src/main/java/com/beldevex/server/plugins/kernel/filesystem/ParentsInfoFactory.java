/*
 * Tree-cache factory that loads a node's ParentsInfo with one query by file id. Columns 1 to 3
 * give the parent file id, the collection type and the collection id. When no row is found the
 * item's interface is null. The statement container is closed in finally whether the query
 * succeeds or throws.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileApi;

public class ParentsInfoFactory implements ITreeCache.IItemFactory{

	@Override
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class cls, Object key)
			throws ITreeCache.IItemFactory.EUnknownItemKey {
        IStmtContainer sc = SrvApiAlgs.getStmtContainer();
        final IFileApi.ParentsInfo parentInfo;
        try {
            ResSet rs = TCollection.PQGetCollectionTypeByFileId.exec(sc,
            		node.getNodeId());
            if (rs.next()){
                parentInfo = new IFileApi.ParentsInfo();
                parentInfo.setParentFileId(rs.getLong(1));
                parentInfo.setCollectionType(rs.getLong(2));
                parentInfo.setCollectionId(rs.getLong(3));
            }else
                parentInfo = null;
        } finally {
            sc.close();
        }
        
        ITreeCache.ITreeNodeItem res = new ITreeCache.ITreeNodeItem() {
			
			
			@Override
			public IFileApi.ParentsInfo getInterface() {
				return parentInfo;
			}
			
			@Override
			public long getSize() {
				// 24 bytes, for three longs.
				return 8*3;
			}
			
			@Override
			public boolean isDelegated() {
				// a miss is not stored: the file may be created later in the transaction
				return null == parentInfo;
			}
		};
        
		return res;
	}

}
