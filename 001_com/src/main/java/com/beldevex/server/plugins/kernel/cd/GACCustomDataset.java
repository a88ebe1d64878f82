package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.ICollectionHeaders;
import com.beldevex.utils.Api;

import java.util.Iterator;

//Groups Access Collection
public abstract class GACCustomDataset extends DBOCustomDataset{
    /**
     * Response column names. The row values written by addMembers must follow this order.
     */
    private String[] m_colNames;
    
    public GACCustomDataset(String[] colNames) {
        m_colNames = colNames;
    }
    /**
     * Iterate each parent node starting from the start node. 
     * On each parent node check whether there is a collection related with
     * transmitted filetype Id.
     * 
     * If the collection exists then add its members to the result.
     */
    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        // Column names are set before the check, so a disallowed filetype still returns an empty
        // result with columns.
        res.res.setColNames(m_colNames);
        long ftId = getFiletypeId(req);
        if (isGACAllowed(ftId)){
            IFlatCache fc = SrvApiAlgs.getIFlatCache();
            long parentId = getStartNodeId(req);
            // The walk starts at the start node itself and moves outward. Members are therefore
            // added nearest node first.
            Iterator<Long> iId = createNodeIterator(parentId);
            while(iId.hasNext()) {
                parentId = iId.next();
                // Nodes without a collection of this filetype add nothing.
                Long colId = getNemptyCollectionId(parentId, fc, ftId);
                if (null != colId){
                    addMembers(res.res, parentId, colId, req);
                }
            }
        }
    }
    
    /**
     * Returns the id of the filetype associated with Group Access Collection in which
     * we should search.
     * 
     * @param req - request object where we have pointer to the selected object
     */
    protected abstract long getFiletypeId(LongListRequest req); 

    /**
     * Returns the node id from which the search starts. For example in case of
     * file directly it is id of parent node. In case of Participant it is id of the directly parent 
     * or parent is the selected item depend on what type of parameter is provided in the request 
     * 
     * @param req - request object where we have pointer to the selected object
     */
    abstract long getStartNodeId(LongListRequest req);

    
    /**
     * Yields the start node first, then each parent in turn, until getParentId returns null after
     * ground. Each parent is fetched only when next() is called.
     */
    protected Iterator<Long>  createNodeIterator(final long parentId){
        return new Iterator<Long>() {
            Long m_next = parentId;

            @Override
            public boolean hasNext() {
                return null != m_next;
            }

            @Override
            public Long next() {
                Long res = m_next;
                m_next = getParentId(m_next);
                return res;
            }

            @Override
            public void remove() {
            }
        };
    }

	/*
	 * Check whether there is a collection for transmitted node id
     * and transmitted filetype Id
	 */
    private Long getNemptyCollectionId(long id, 
            IFlatCache fc, long ftId) {
        ITreeCache.ITreeNode node = fc.getNode(id);
        ICollectionHeaders colHeaders = ((ICollectionHeaders) node.getNodeItem(
                ICollectionHeaders.class, 0l).getInterface());
        ICollectionHeader colHeader = colHeaders.getCollectionHeader(node, ftId);
        return (colHeader==null)? null : colHeader.getId();
    }
		
    /**
     * Adds the members of the collection to the result.
     * 
     * @param res
     * @param parentId
     * @param colId
     * @param req
     */
    protected abstract void addMembers(LongListResponse res, long parentId, long colId,
            LongListRequest req);
    
    /* get the parent id of the node or null if the node is the ground */
    protected Long getParentId(long id) {
         // Ground is the top of the tree, so null here ends the node iteration.
         return (id==SrvApiConsts.ReservedKeys.GROUND.getKey()) ? null : TFile.PQGetParentId.exec(id);
    }
    
    /** Whether group access collections are processed for the given filetype */
    protected boolean isGACAllowed(long ftId) {
        // Allows every filetype by default. An override returning false leaves an empty result.
        return true;
    }        
    
}
