/*
 * Finds, for a file type and access type, which of its reference fields pointing at the file type
 * given to the constructor are granted. getInstance reads the node's IResourceAccess item for the
 * field when the key carries one, or else for the file type, then scans the file type's fields
 * from the metadata API. It keeps the ids of matching reference fields that appear in the allowed
 * or conditionally allowed array, and wraps the set in a TCItem sized at 8 per id.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IReferenceAccessRights;
import com.beldevex.server.srvapi.ac.IResourceAccess;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReferenceAccessRightsFactory implements ITreeCache.IItemFactory{

    /**
     * Id of the file type that a reference field must point to for its id to be kept.
     */
    private long m_ftRefId;

    public ReferenceAccessRightsFactory(long refId){
        m_ftRefId = refId;
    }
    
    /**
     * A null field id makes the key refer to the file type as a whole; equals treats two null
     * field ids as equal and hashCode adds nothing for them.
     */
    public static class Key{
        private long m_ftId;
        private Long m_fieldId;
        private Consts.AccessType m_accType;
        public Key(long ftId, Long fieldId, Consts.AccessType accType) {
            super();
            this.m_ftId = ftId;
            this.m_fieldId = fieldId;
            this.m_accType = accType;
        }
		@Override
        public boolean equals(Object obj) {
            if(null == obj || ! (obj instanceof Key))
                return  false;
            Key other = (Key)obj;
            boolean res = 
                this.m_ftId == other.m_ftId 
                && (
                        (null == this.m_fieldId && null == other.m_fieldId)
                        || (null != this.m_fieldId && this.m_fieldId.equals(other.m_fieldId))
                        )
                && this.m_accType.equals(other.m_accType);
            
            return res;
        }
		@Override
        public int hashCode() {
            int res = Long.valueOf(this.m_ftId).hashCode();
            if(null != this.m_fieldId)
                res+= this.m_fieldId.hashCode();
                
            res += this.m_accType.hashCode();
            return res;
        }
        
    }
    
    @Override
    public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class cls, Object key)
            throws ITreeCache.IItemFactory.EUnknownItemKey {
        
        final Set<Long> res = new HashSet<Long>();
        
        Key _key = (Key)key;
        final long rsId;
        final long everyId;
        // The every-id follows the resource kind: the every-file-type key for a file type, the
        // every-field key for a field.
        if(null == _key.m_fieldId){
            rsId = _key.m_ftId;
            everyId = SrvApiConsts.ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey();
        }else{
            rsId = _key.m_fieldId;
            everyId = SrvApiConsts.ReservedKeys.EVERY_FIELD.getKey();
        }
        
        IResourceAccess ra = (IResourceAccess)node.getNodeItem(IResourceAccess.class, new ResourceAccessFactory.KeyType(rsId, everyId, _key.m_accType)).getInterface();
        IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
        IFiletype ft = meta.getFiletype(_key.m_ftId);
        for (IField field : ft.getFields()) {
            if(field instanceof IFileTypeRef){
                IFileTypeRef ref = (IFileTypeRef)field;
                if(ref.getFileTypeId() == m_ftRefId){
                    // Binary search needs ascending arrays, which ResourceAccessFactory keeps
                    // sorted; the denied array is not consulted here.
                    if( 0 <= Arrays.binarySearch(ra.getAllowed(), ref.getId()) || 0 <= Arrays.binarySearch(ra.getCAllowed(), ref.getId()) )
                        res.add(ref.getId());
                }
            }
        }
        return new TCFactoryHelper.TCItem<IReferenceAccessRights>(
                new IReferenceAccessRights(){
                    @Override
                    public Set<Long> getAllowedFieldIds() {
                        return res;
                    }
                
                }, res.size() * 8, false);
    }

}
