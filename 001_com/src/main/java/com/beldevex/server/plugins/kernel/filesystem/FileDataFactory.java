/*
 * Creates and tracks the FileData objects and collection data of one modification, collecting
 * their changes into a single TransactionData. getExisting and getNew build FileData bound to a
 * transaction row obtained from getTransactionDataRow, and the collection lookups cache
 * CollectionData by file id and type id. flush writes unflushed collections and, when the
 * transaction data holds rows, queues it and any activation changes to the transaction dispatcher
 * queue, then starts a fresh TransactionData. afterTransaction invalidates the tree and flat
 * caches for ids passed to ivalidateCache, and clean resets all tracked state.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.evtanix.custom_fields.CFInfo;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.filedata.FieldReader;
import com.beldevex.server.plugins.kernel.filesystem.filedata.FieldWriter;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ICollectionData;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileDataFactory;
import com.beldevex.server.srvapi.filesystem.IFileModification;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.flatviews.FlatViewTreeModification;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FileDataFactory
        implements
            IFileDataFactory
{
    
    /**
     * Every FileData created by getExisting or getNew is appended here and returned as is by
     * getOpenFileDatas.
     */
    ArrayList<IFileData> m_openFiles;
    /**
     * Ids queued for cache invalidation; within this class only clean() replaces the set, so
     * afterTransaction does not empty it.
     */
    private HashSet<Long> m_invalidated;
    private TransactionData m_transactionData;

    /**
     * The first call that creates an entry for a key fixes its writer; later calls, persistent or
     * not, return that same entry.
     */
    private HashMap<CDKey, ICollectionData> m_collections;
    
    static class CDKey{
        long fileId;
        long typeId;
        @Override
        public int hashCode()
        {
            // Sum of the two Long hash codes, consistent with equals, which compares both ids.
            return Long.valueOf(fileId).hashCode() + Long.valueOf(typeId).hashCode();
        }
        @Override
        public boolean equals(Object arg0)
        {
            CDKey other = (CDKey)arg0;
            return fileId == other.fileId && typeId == other.typeId;
        }
    }

    static CollectionData.CollectionWriter CD_WRITER = new CollectionData.CollectionWriter();
    /**
     * Writer that ignores both writes, used for filetypes flagged not persistent.
     */
    static CollectionData.ICollectionWriter CD_EMPTY_WRITER = new CollectionData.ICollectionWriter() {
        
        @Override
        public void writeNew(ICollectionHeader h) {
        }
        
        @Override
        public void update(long id, long usrId, long time, int deltaSize) {
            
        }
    };
    
    public FileDataFactory()
    {
        clean();
    }

    @Override
    public IFileData getExisting(IFileModification mod, ICollectionData col, long id, Map<String, CFInfo> cfInfos) throws EFiles.EFileNotFound
    {

        
        // Throws EFileNotFound when the file is unknown or lies outside col.
        FiletypeAndParent typeParent = getFileFiletype(id, col);
        
        // The parent data is the modification's main file data, and the transaction row is looked
        // up or made as existing, not new.
        IFileData res = new FileData(
                typeParent.filetype, 
                new FieldReader(id, typeParent.filetype), 
                new FieldWriter(), 
                mod.getMainFileData(), 
                false, 
                getTransactionDataRow(mod, false, id, typeParent.parentId, typeParent.filetype.getId()), 
                false, 
                cfInfos);
        
        m_openFiles.add(res);
        return res;
    }

    public static class FiletypeAndParent{
        public IFiletype filetype;
        public Long parentId;
    }
    /**
     * Resolves a file's parent id and filetype; the GROUND key is answered without a query as its
     * own parent with the IACL filetype. When col is given, the file's parent and collection type
     * must match it.
     */
    public static FiletypeAndParent getFileFiletype(long id, ICollectionData col) {
        
        FiletypeAndParent res = new FiletypeAndParent();
        long parentId;
        long typeId;

        if (id == SrvApiConsts.ReservedKeys.GROUND.getKey()) {
            parentId = SrvApiConsts.ReservedKeys.GROUND.getKey();
            typeId = SrvApiConsts.ReservedKeys.FILETYPE_IACL.getKey(); 
        } else 
        {
            IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
            
            IFileApi.ParentsInfo parentInfo = gen.queryParentsInfo(id);

            if (null == parentInfo)
                throw new EFiles.EFileNotFound(Long.toString(id));

            parentId = parentInfo.getParentFileId();
            typeId = parentInfo.getCollectionType();
            if (null != col 
                    && (parentId != col.getParentId() || typeId != col.getTypeId()))
                throw new EFiles.EFileNotFound(Long.toString(id));
        }
        
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        IFiletype filetype = meta.getFiletype(typeId);

        res.parentId = parentId;
        res.filetype = filetype;
        return res;
    }

    @Override
    public IFileData getNew(IFileModification mod, ICollectionData col, Object clientId, Map<String, CFInfo> cfInfos)
    {
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        IFiletype filetype = meta.getFiletype(col.getTypeId());
        long id;
        if (clientId instanceof Long) {
            // A Long client id is used as the new file's id only if no file with it exists yet;
            // otherwise EFileExists is thrown. Any other client id, null included, gets a
            // generated id.
            if (null != ApiStack.getInterface(IFileApi.IGeneral.class)
                    .queryParentsInfo((Long) clientId))
                throw new EFiles.EFileExists((Long) clientId);
            id = (Long) clientId;
        } else {
            id = SrvApiAlgs.generateId();
        }
        
        // Not-persistent filetypes produce a FileData whose flush skips the database writers; the
        // transaction row is made as new.
        FileData res = new FileData(
                filetype, 
                new FieldReader(id, filetype), 
                new FieldWriter(), 
                mod.getMainFileData(), 
                true, 
                getTransactionDataRow(mod, true, id, col.getParentId(), col.getTypeId()),
                filetype.containsFlag(IFiletype.FF_NOT_PERSISTENT), 
                cfInfos);
        
        res.setFieldData(TFile.id, id);
        // The parent_id field gets the collection's own id, while the transaction row above was
        // given the collection's parent id.
        res.setFieldData(TFile.parent_id, col.getId());
        if (null != clientId && clientId instanceof String) {
            // A string client id is recorded against the new id in the modification's id map.
            mod.getIdMap().put((String) clientId, id);
        }
        m_openFiles.add(res);

        return res;
    }

    /**
     * Returns the transaction row for a file id. The first call on a TransactionData stamps its
     * author and start time. New data always gets a fresh row that replaces any earlier one for
     * the id; existing data reuses a row already present, so several FileData opened on one id
     * share it. Each new row is linked to the initiating data's row when the modification has one.
     */
    TransactionData.Row getTransactionDataRow(IFileModification mod, boolean bNewData, long id, long parentId, long filetypeId) {
        TransactionData.Row initiatingRow = null;
        if (null != mod.getInitiatingData())
            initiatingRow = mod.getInitiatingData().getTransactionRow();
        if (null == m_transactionData.getAuthor()) {
            m_transactionData.setAuthor(SrvApiAlgs.getICurrentUser().getCurrentUserID());
            m_transactionData.setStartedAt(ApiAlgs.getITime().currentTimeMillis());
        }
        TransactionData.Row res;
        if (bNewData) {
            res = new TransactionData.Row(initiatingRow, true, parentId, filetypeId, id);
            m_transactionData.put(id, res);
        } else {
            res = m_transactionData.get(id);
            if (null == res) {
                res = new TransactionData.Row(initiatingRow, false, parentId, filetypeId, id);
                m_transactionData.put(id, res);
            }
        }
        return res;
    }

    @Override
    public ICollectionData getCollectionData(long fileId, long typeId) {
        // When neither this map nor the flat cache knows the collection, a new one with a
        // generated id is created and cached.
        ICollectionData res = getExistingCollectionData(fileId, typeId);
        
        if(null == res) {
            res = new CollectionData(SrvApiAlgs.generateId(), fileId, typeId, getCollectionWriter(typeId));
            CDKey key = new CDKey();
            key.fileId = fileId;
            key.typeId = typeId;
            m_collections.put(key, res);
        }
        
        return res;
    }

    @Override
    public ICollectionData getExistingCollectionData(long fileId, long typeId) {
        CDKey key = new CDKey();
        key.fileId = fileId;
        key.typeId = typeId;
        ICollectionData res = m_collections.get(key);
        if(null == res) {
            // Falls back to the collection header item on the file's flat-cache node; no header
            // means null is returned and nothing is cached.
            ICollectionHeader ch =SrvApiAlgs.getIFlatCache().getNode(fileId).getNodeItem(ICollectionHeader.class, typeId).getInterface();
            if(null != ch) {
                res = new CollectionData(ch, getCollectionWriter(typeId));
                m_collections.put(key, res);
            }
        }
        
        return res;
    }

    @Override
    public ICollectionData getPersistentCollectionData(long fileId, long typeId) {
        // Same as getCollectionData, but entries made here always get CD_WRITER, whatever the
        // filetype flags.
        ICollectionData res = getPersistentExistingCollectionData(fileId, typeId);
        
        if(null == res) {
            res = new CollectionData(SrvApiAlgs.generateId(), fileId, typeId, CD_WRITER);
            CDKey key = new CDKey();
            key.fileId = fileId;
            key.typeId = typeId;
            m_collections.put(key, res);
        }
        
        return res;
    }

    @Override
    public ICollectionData getPersistentExistingCollectionData(long fileId, long typeId) {
        CDKey key = new CDKey();
        key.fileId = fileId;
        key.typeId = typeId;
        ICollectionData res = m_collections.get(key);
        if(null == res) {
            ICollectionHeader ch =SrvApiAlgs.getIFlatCache().getNode(fileId).getNodeItem(ICollectionHeader.class, typeId).getInterface();
            if(null != ch) {
                res = new CollectionData(ch, CD_WRITER);
                m_collections.put(key, res);
            }
        }
        
        return res;
    }
    
    // Filetypes flagged as not persistent get a writer that stores nothing
    private CollectionData.ICollectionWriter getCollectionWriter(long typeId) {
        return Helper.getFiletype(typeId).containsFlag(IFiletype.FF_NOT_PERSISTENT) ? CD_EMPTY_WRITER  : CD_WRITER;
    }
    @Override
    public TransactionData getTransactionData()
    {
        return m_transactionData;
    }
    @Override
    public void ivalidateCache(long key)
    {
        m_invalidated.add(key);
    }

    @Override
    public void flush()
    {
        Long isActiveId = null;
        
        // Collections are flushed first, before the transaction data is queued.
        for(ICollectionData cd : m_collections.values()) {
            if(!cd.isFlushed())
                cd.flush();
        }
        
        if (!m_transactionData.isEmpty()) {
            // The whole TransactionData object is queued to the transaction dispatcher queue,
            // followed by one activation event per qualifying row.
            IDbQueueFactory qf = (IDbQueueFactory)(ApiStack.getApi().getIntfImplementor(IDbQueueFactory.class));
            IDbQueue queue = qf.getDbQueue(SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey());
            queue.put(m_transactionData);
            
            for (Map.Entry<Long, TransactionData.Row> row : m_transactionData.entrySet()) {
                // The is_active field id is resolved once per flush, and only when there is at
                // least one row.
                if (null == isActiveId)
                    isActiveId = Helper.getFieldId(FTFile.class,
                            TFile.is_active.getName());
                TransactionData.Field fIsActive = row.getValue().get(isActiveId);
                // Rows for new files and rows without an is_active change queue no activation
                // event.
                if (null == fIsActive || row.getValue().isNew())
                    continue;
                else {
                    FlatViewTreeModification fvMod;
                    // A new is_active value of 0 queues FileDeactivated; any other value queues
                    // FileActivated.
                    if (Utils.equals(0, fIsActive.getNew())) { //mean file deactivated
                        FlatViewTreeModification.FileDeactivated fda = new FlatViewTreeModification.FileDeactivated();
                        fda.id = row.getKey();
                        fvMod = fda;
                    } else { //mean file activated
                        FlatViewTreeModification.FileActivated fa = new FlatViewTreeModification.FileActivated();
                        fa.id = row.getKey();
                        fvMod = fa;
                    }
                    queue.put(fvMod);
                }
            }
            // A later commit of the same transaction queues only what changed after this one.
            m_transactionData = new TransactionData();
        }

    }

    @Override
    public List<IFileData> getOpenFileDatas()
    {
        return m_openFiles;
    }

    @Override
    public void afterTransaction()
    {
        if(!m_invalidated.isEmpty()) {
            ITreeCache iTCh = SrvApiAlgs.getITreeCache();
            ITreeCache iFCh = SrvApiAlgs.getIFlatCache();
            
            // Each key is invalidated in both the tree cache and the flat cache.
            for(Long key : m_invalidated) {
                iTCh.invalidateNode(key);
                iFCh.invalidateNode(key);
            }
        }

    }

    @Override
    public void clean()
    {
        // Called from the constructor as well, so a fresh factory starts with empty collections,
        // open files, invalidation set and transaction data.
        m_collections = new HashMap<FileDataFactory.CDKey, ICollectionData>();
        m_openFiles = new ArrayList<IFileData>();
        m_invalidated = new HashSet<Long>();
        m_transactionData = new TransactionData();
    }

}
