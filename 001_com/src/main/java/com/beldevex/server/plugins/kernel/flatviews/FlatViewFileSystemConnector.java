/*
 * Maps flat view definition classes to ids read from system data, and keeps two index tables: a
 * connection table that records which instance of each definition is attached to a holder file,
 * and an association table that records which files belong to an instance. Definitions are loaded
 * lazily once, under the system user, and are then found by id through binary search or by class
 * through a map. connectInstance first disconnects the holder's earlier instance of the same
 * definition, which also drops that instance's file associations. Connected instances per holder
 * are cached in a bounded map that every connect and disconnect clears, and associations added as
 * pended become visible after flushPendingAssociations.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.plugins.kernel.files.FTFlatViewDef;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.flatviews.IFlatViewDef;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/***
 * Special connection of flat viewes with file system.<br> Two different tables used namely IDX_INSTANCE_CONNECTION and IDX_INSTANCE_ASSOCIATION.<br>
 * Table IDX_INSTANCE_CONNECTION connects the instance of flat view with some file. <br>
 * Table IDX_INSTANCE_ASSOCIATION associates the file to the content of the table IDX_INSTANCE_CONNECTION. <br>
 */
public class FlatViewFileSystemConnector implements IFlatViewFileSystemConnector {
    /**
     * Pairs a loaded definition with its id; ordering uses the id alone, so m_defs can be
     * binary-searched with a probe whose definition is null.
     */
    static class FVDefWithId implements Comparable<FVDefWithId> {
        long m_id;
        IFlatViewDef m_def;
        
        public FVDefWithId(long id, IFlatViewDef def) {
            m_id = id;
            m_def = def;
        }
        
        @Override
        public int compareTo(FVDefWithId o) {
            return Long.valueOf(m_id).compareTo(o.m_id);
        }
    }
    
    /**
     * Definitions in ascending id order, as the view request in loadDefs sorts by id; null until
     * loadDefs has finished, then replaced only as a whole.
     */
    private List<FVDefWithId> m_defs = null;
    
    /**
     * Reverse lookup from exact definition class to id, built in the same pass as m_defs.
     */
    private Map<Class, Long> m_idsByDef = null;
    
    
    public FlatViewFileSystemConnector(long ftDefsParent) {
    }

    @Override
    public List<IFlatViewDef> getRegisteredFlatViewDefs() {
        loadDefs();
        // Live read-only view over m_defs in ascending id order; AbstractList without set or add
        // rejects changes with UnsupportedOperationException.
        return new AbstractList<IFlatViewDef>() {

            @Override
            public IFlatViewDef get(int index) {
                return m_defs.get(index).m_def;
            }

            @Override
            public int size() {
                return m_defs.size();
            }
        };
    }
    
    /**
     * Synchronized so concurrent first calls load only once; once m_defs is set, every later call
     * returns at once.
     */
    synchronized void loadDefs() {
        if (null != m_defs)
            return;
        // Runs under the system user so the view can read system data whatever the caller's
        // rights; systemMethod restores the caller afterwards.
        systemMethod(new ICallback() {
            
            @Override
            public void call() {
                IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
                CollectionViewRequest req = new CollectionViewRequest();
                req.setTarget(FTFlatViewDef.class.getName());
                req.setParentId(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey());
                // Two columns are requested, so each row is [id, key]: row.get(0) is the id and
                // row.get(1) the definition class name.
                req.setColumns(Arrays.asList(new String[]{TFile.id.getName() , TFileKey.key.getName()}));
                // Sorting by id is what lets getById use Collections.binarySearch on the list
                // built below.
                req.setOrderBy(Arrays.asList(new Object[]{TFile.id.getName()}));
                LongListResponse resp = gen.view(req);
                List<FVDefWithId> defs = new ArrayList<FVDefWithId>();
                Map<Class, Long> idsByDef = new HashMap<Class, Long>();
                for(List<Object> row : longList2ListRows(resp)) {
                    String defName = (String) row.get(1);
                    // Each named class needs a public no-argument constructor and must implement
                    // IFlatViewDef; any failure here is passed to ApiAlgs.rethrowException.
                    try {
                        Class<?>cls = Class.forName(defName);
                        long id = ((Long)row.get(0)).longValue();
                        IFlatViewDef fvDef = (IFlatViewDef)cls.newInstance();
                        defs.add(new FVDefWithId(id, fvDef));
                        idsByDef.put(cls, id);
                    } catch (Exception e) {
                        ApiAlgs.rethrowException(e);
                    }
                }
                // Both fields are assigned only after all rows are processed, m_defs last, because
                // a non-null m_defs is what makes loadDefs return early.
                m_idsByDef = idsByDef;
                m_defs = defs;
            }
        });
    }

    /**
     * Reshapes the flat value list of a response into rows of colNames().size() values without
     * copying; with 2 columns and 6 values there are 3 rows, and row 1 is values 2 and 3. Integer
     * division drops a trailing partial row, and zero columns throws ArithmeticException.
     */
    static List<List<Object>> longList2ListRows(final LongListResponse resp) {
        final int lineSz = resp.colNames().size();
        final int size = resp.values().size() / lineSz;
        return new AbstractList<List<Object>>(){

            @Override
            public List<Object> get(int index) {
                int start = index * lineSz;
                return resp.values().subList(start, start+lineSz);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }
    
    @Override
    public IFlatViewDef getByClass(@SuppressWarnings("rawtypes") Class cls) throws EFiles.EFileNotFound {
        // Class is resolved to an id, then the id to a definition; either step throws
        // EFileNotFound when nothing is registered.
        return getById(getFlatViewDefId(cls));
    }

    @Override
    public IFlatViewDef getById(long id) throws EFiles.EFileNotFound {
        loadDefs();
        // Only the id matters to compareTo, so the probe needs no definition; a negative index
        // means no definition has this id.
        int idx = Collections.binarySearch(m_defs, new FVDefWithId(id, null));
        if (idx < 0)
            throw new EFiles.EFileNotFound(null);
        return m_defs.get(idx).m_def;
    }

    @Override
    public long getFlatViewDefId(@SuppressWarnings("rawtypes") Class fvCls) throws EFiles.EFileNotFound {
        loadDefs();
        // Keyed by exact class, so a subclass of a registered definition class is not found.
        Long id = m_idsByDef.get(fvCls);
        if (null == id)
            throw new EFiles.EFileNotFound(fvCls.getName());
        return id;
    }

    /**
     * Pops the user in finally so the user stack stays balanced even when the callback throws.
     */
    private void systemMethod(ICallback cb) {
        ICurrentUser.Helper.pushSystem();
        try {
            cb.call();
        } finally {
            ICurrentUser.Helper.popUser();
        }
    }

    interface ICallback {
        public void call();
    }
    

    

    
    
    
    
    /**
     * Field names of connection documents; every document stores holder, definition id, version
     * and instance id as decimal strings.
     */
    static public final String ic_holder_id = "ic_holder_id"; //$NON-NLS-1$
    static public final String ic_flatview_def_id = "ic_flat_view_def_id"; //$NON-NLS-1$
    static public final String ic_instance_version = "ic_instance_version"; //$NON-NLS-1$
    static public final String ic_instance_id = "ic_instance_id";//$NON-NLS-1$
    /**
     * Index key of the connection table used by all connection searches and deletions.
     */
    static public final long ic_idx = SrvApiConsts.ReservedKeys.IDX_INSTANCE_CONNECTION.getKey();
    /***
     * IDX_INSTANCE_CONNECTION table is intended to remember content (documents list) of the instance.<br> 
     * Connects the instance with the holder, replacing the instance of the same
     * flat view definition that was connected before.
     * 
     */
    @Override
    public synchronized void connectInstance(long holderId, long flatViewDefId, long instanceId, int instanceVersion){
        // The cached per-holder lists would be stale after this change, so the whole cache is
        // dropped first.
        m_connectedInstances.clear();
        // Removes the holder's previous instance of this definition together with its file
        // associations, so through this method a holder keeps one instance per definition.
        disconnectInstance(holderId, flatViewDefId);
        Document doc = new Document();
        // Store.YES lets docsToInfo read the values back; NOT_ANALYZED keeps each value as a
        // single term so exact TermQuery lookups match.
        doc.add(new Field(ic_holder_id, Long.toString(holderId), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(ic_flatview_def_id, Long.toString(flatViewDefId), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(ic_instance_version, Integer.toString(instanceVersion), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(ic_instance_id, Long.toString(instanceId), Field.Store.YES, Field.Index.NOT_ANALYZED));
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        stg.addDocument(ic_idx, doc);
    }

    /***
     * Put stored instance into the table IDX_INSTANCE_CONNECTION 
     * @param fileId - id of the TFile such that it is a holder of the flat views.
     * @param fvInstance - flat view instance to be stored
     */
    @Override
    public void connectInstance(final long fileId, final IFlatViewInstance fvInstance) {
        // Collects the values the four-argument overload needs; the version comes from the
        // definition, not from the instance.
        final InstanceInfo ii = new InstanceInfo();
        final IFlatViewDef fvDef = fvInstance.getFlatViewDef();
        @SuppressWarnings("unchecked")
        final Class<? extends IFlatViewDef> clsDef = (Class<? extends IFlatViewDef>) fvDef.getClass();
        ii.holderId = fileId;
        // Throws EFileNotFound if the instance's definition class was not registered.
        ii.flatViewDefId = getFlatViewDefId(clsDef);
        ii.instanceVersion = fvDef.getVersion();
        ii.instanceId = fvInstance.getInstanceId();

        connectInstance(ii.holderId, ii.flatViewDefId, ii.instanceId, ii.instanceVersion);
    }

    /**
     * Loads each hit by document number, in hit order, and parses the four stored fields back into
     * numbers; a document lacking a field fails in parseLong.
     */
    protected ArrayList<InstanceInfo> docsToInfo(ScoreDoc[] scoreDocs) {
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        ArrayList<InstanceInfo> res = new ArrayList<InstanceInfo>();
        for (int i=0; i<scoreDocs.length; i++){
            Document doc = stg.document(scoreDocs[i].doc);
            InstanceInfo info = new InstanceInfo();
            info.flatViewDefId = Long.parseLong(doc.get(ic_flatview_def_id));
            info.holderId = Long.parseLong(doc.get(ic_holder_id));
            info.instanceId = Long.parseLong(doc.get(ic_instance_id));
            info.instanceVersion = Integer.parseInt(doc.get(ic_instance_version));
            res.add(info);
        }
        return res;
    }

    /**
     * ORs one holder term per id, so a single search returns connections of any listed holder,
     * capped at 1000 hits and bypassing the cache; an empty set gives an empty BooleanQuery, which
     * matches nothing.
     */
    List<InstanceInfo> getConnectedInstances_(Set<Long> ids){
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        BooleanQuery bq = new BooleanQuery();
        for(Long fileId : ids) {
            Query q = new TermQuery(new Term(ic_holder_id, Long.toString(fileId)));
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        TopDocs docs = stg.search(ic_idx, bq, 1000, new Sort());
        return docsToInfo(docs.scoreDocs);
    }
    /**
     * LinkedHashMap keeps insertion order here, so after a put that makes 101 entries the earliest
     * inserted holder is evicted, not the least recently read one.
     */
    public static class CachedConnectedInstances extends LinkedHashMap<Long, List<InstanceInfo>> {

        public final int maxCacheSize = 100;

        @Override
        protected boolean removeEldestEntry(
                Map.Entry<Long, List<InstanceInfo>> eldest) {

            return size() > maxCacheSize;
        }

    }
    /**
     * Per-holder cache of connection lists; it is read and changed only inside synchronized
     * methods.
     */
    Map<Long, List<InstanceInfo>> m_connectedInstances = new CachedConnectedInstances();
    
    /***
     * Get all instances connected to the given holder
     * @param fileId - id of the holder
     * @return information about instances connected to the holder
     */
    @Override
    public synchronized List<InstanceInfo> getConnectedInstances(long fileId){
        // A cache hit returns the same list object to every caller until the cache is cleared.
        List<InstanceInfo> res = m_connectedInstances.get(fileId);
        if (null != res)
            return res;
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        Query q = new TermQuery(new Term(ic_holder_id, Long.toString(fileId)));
        // At most 1000 connection documents are read for one holder.
        TopDocs docs = stg.search(ic_idx, q, 1000, new Sort());
        res = docsToInfo(docs.scoreDocs);
        m_connectedInstances.put(fileId, res);
        return res;
    }
    /***
     * Disconnect instance from the table IDX_INSTANCE_CONNECTION
     * @param instanceId - id of the flat view instance
     */
    @Override
    public synchronized void disconnectInstance(long instanceId) {
        m_connectedInstances.clear();
        // now deassociate files from instance
        deassociateInstance(instanceId);
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        // Deletes by instance-id term, removing the instance's connection documents under every
        // holder.
        stg.deleteDocuments(ic_idx, ic_instance_id, Long.toString(instanceId));
       
    }
    
    

    /***
     * Disconnect instance from the table IDX_INSTANCE_CONNECTION
     * @param fileId - id of the holder file
     * @param flatViewDefId - id of the flat view definition
     */
    @Override
    public synchronized void disconnectInstance(long fileId, long flatViewDefId){
        // Only the first connection with this definition is removed; the nested call is
        // synchronized on the same object and reentrant, and it clears the cache itself.
        for(InstanceInfo ii : getConnectedInstances(fileId)){
            if (ii.flatViewDefId == flatViewDefId){
                disconnectInstance(ii.instanceId);
                return;
            }
        }
        // this invalidate caches
        m_connectedInstances.clear();
    }
    
    
    
   
    
    /**
     * Field names of association documents, each pairing one file id with one instance id.
     */
    static public final String ia_file_id ="ia_file_id";//$NON-NLS-1$
    static public final String ia_instance_id="ia_instance_id"; //$NON-NLS-1$
    static public final long ia_idx = SrvApiConsts.ReservedKeys.IDX_INSTANCE_ASSOCIATION.getKey();
    
    /***
     * Associate file with flat view instance
     * @param fileId - id of the file
     * @param instanceId - id of the flat view intance
     */
    @Override
	public void associateInstance(long fileId, long instanceId) {
        // Not pended, so the storage applies the document without waiting for
        // flushPendingAssociations.
        associateInstance(fileId, instanceId, false);
    }
    
   /***
    * Associate file with flat view instance
    * @param fileId - id of the file
    * @param instanceId - id of the flat view intance
    * @param pended - if TRUE then do not immediately
    * flush association in the index
    * @see FlatViewFileSystemConnector#associateInstance(long fileId, long instanceId)
    */
    @Override
	public void associateInstance(long fileId, long instanceId, boolean pended) {
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        {
            Document doc = new Document();
            doc.add(new Field(ia_file_id, Long.toString(fileId), Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field(ia_instance_id, Long.toString(instanceId), Field.Store.YES, Field.Index.NOT_ANALYZED));
            // No existing pair is checked, so associating the same file and instance twice adds
            // two documents.
            stg.addDocument(ia_idx, doc, pended);
        }
    }
    /***
     * Deassociates file with flat view instance
     * @param fileId - id of the file
     * @param instanceId - id of the flat view instance
     */
    @Override
	public void deassociateInstance(long fileId, long instanceId) {
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        // Both terms are MUST, so only documents for exactly this file and instance pair are
        // deleted.
        BooleanQuery q = new BooleanQuery();
        q.add(new TermQuery(new Term(ia_file_id, Long.toString(fileId))), BooleanClause.Occur.MUST);
        q.add(new TermQuery(new Term(ia_instance_id, Long.toString(instanceId))), BooleanClause.Occur.MUST);
        stg.deleteDocuments(ia_idx, q);
    }
    /***
     * Deassociate instance from all files
     * @param instanceId - id of the flat view instance
     */
    @Override
	public void deassociateInstance(long instanceId) {
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        // Removes every association of the instance, for all files.
        stg.deleteDocuments(ia_idx, ia_instance_id, Long.toString(instanceId));
    }
    



    /***
     * Get all instances associated with the file
     * @param fileId - id of the file
     * @return connection information of the associated instances
     */
    @Override
	public List<InstanceInfo> getAssociatedInstances(long fileId) {
        // Two-step lookup: up to 1000 association documents give the file's instance ids, then the
        // connection table is searched with those ids ORed; instances without a connection
        // document are left out, and a file with no associations yields no results.
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        TermQuery iaq = new TermQuery(new Term(ia_file_id, Long.toString(fileId)));
        TopDocs docs = stg.search(ia_idx, iaq, 1000, new Sort());
        {
            BooleanQuery icq = new BooleanQuery();
            for (int i=0; i<docs.scoreDocs.length; i++) {
                Document doc = stg.document(docs.scoreDocs[i].doc);
                long instanceId = Long.parseLong(doc.get(ia_instance_id));
                icq.add(new TermQuery(new Term(ic_instance_id, Long.toString(instanceId))), BooleanClause.Occur.SHOULD);
            }
            TopDocs icDocs = stg.search(ic_idx, icq, 1000, new Sort());
            return docsToInfo(icDocs.scoreDocs);
        }
        
    }

    @Override
    public boolean isAssociated(long instanceId, long fileId) {
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        BooleanQuery iaq = new BooleanQuery();
        iaq.add(new TermQuery(new Term(ia_instance_id, Long.toString(instanceId))), BooleanClause.Occur.MUST);
        iaq.add(new TermQuery(new Term(ia_file_id, Long.toString(fileId))), BooleanClause.Occur.MUST);
        // Only existence matters, so one hit is requested and totalHits is compared with zero.
        int r = stg.search(ia_idx, iaq, 1, new Sort()).totalHits;
        return r>0;
    }
    
    
    @Override
    public void flushPendingAssociations() {
        IIndexStorage stg = (IIndexStorage)ApiStack.getInterface(IIndexStorage.class);
        // Flushes the index storage as a whole, which makes associations added with pended set to
        // true visible.
        stg.flush();
    }
}
