/*
 * Keeps one flat-view index in step with files and answers collection queries against it. add,
 * update and delete wrap their index operation in a callback that storageUpdate runs against the
 * IIndexStorage service with this instance's id, inside a profiler item. fillDocumentFields builds
 * each document; here it writes only the file id, and subclasses can add more. processRequest
 * turns the request into a Lucene query and sort, searches, runs hits through the filterDocs hook
 * and widens the search when filtering leaves too few.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IProfilerStack;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

public class StorageFlatViewInstance implements IFlatViewInstance{

	public static final String ID_FIELD =  TFile.id.getName();
	public static final String NAME_STORE_FIELD = TFile.name.getName();
	public static final String NAME_ANALYZED_FIELD = "name_analyzed";

	private final long m_instanceId;
	private final long m_holderId;
	private final int m_persistedVersion;
	protected StorageFlatViewDef m_def;

	public StorageFlatViewInstance(StorageFlatViewDef def, long instanceId, long holderId,
			int persistedVersion) {
		m_instanceId = instanceId;
		m_holderId = holderId;
		m_persistedVersion = persistedVersion;
		m_def = def;
	}

	/**
	 * Field filling is profiled on its own, and that profiler item is closed even when filling
	 * throws.
	 */
	public void add(final long id){
		final Document doc = new Document();
		IProfilerStack.PSI fillProf = ApiAlgs.getProfItem("flatviews", "fillDocFields");
		try{
			fillDocumentFields(doc, id);
		}finally{
			ApiAlgs.closeProfItem(fillProf);
		}
		storageUpdate(new ICallback(){

			@Override
			public void call(IIndexStorage stg, long idxId) {
				try {
					stg.addDocument(idxId, doc);				
				} catch (Throwable e) {
					throw e;
				}
			}
			
		});
	}

	interface ICallback {
		void call(IIndexStorage stg, long idxId);
	}

	public void update(final long id){
		final Document doc = new Document();
		fillDocumentFields(doc, id);
		storageUpdate(new ICallback(){

			@Override
			public void call(IIndexStorage stg, long idxId) {
				// The term uses the id field definition's encoding, the same text serialize wrote,
				// so the existing document for this file is matched and replaced.
				String strId = m_def.getFieldDef(ID_FIELD).toString(id);
				stg.updateDocument(idxId, doc, new Term(TFile.id.getName(),
						strId));				
			}
		});

	}

	public void delete(final long id){
		storageUpdate(new ICallback(){

			@Override
			public void call(IIndexStorage stg, long idxId) {
				// Removes every document whose id field holds this file's encoded id.
				String strId = m_def.getFieldDef(ID_FIELD).toString(id);
				stg.deleteDocuments(idxId, new Term(TFile.id.getName(), strId));
			}
			
		});
	}

	/**
	 * The profiler item is closed in finally, so timing is recorded whether or not the callback
	 * throws.
	 */
	void storageUpdate(ICallback cb) {
		IProfilerStack.PSI updateProf = ApiAlgs.getProfItem("flatviews", "storageUpdate");
		try{
			IIndexStorage strg = (IIndexStorage) ApiStack.getInterface(IIndexStorage.class);
			try{
				cb.call(strg, getInstanceId());
			}catch(Throwable e){
				throw e;
			}
		}finally{
			ApiAlgs.closeProfItem(updateProf);
		}
	}

	public void activate(long id) {

	}

	public void deactivate(long id) {

	}

	public StorageFlatViewDef getFlatViewDef() {
		return m_def;
	}

	public Long getHolderId() {
		return m_holderId;
	}

	public long getInstanceId() {
		return m_instanceId;
	}

	public boolean isConnected() {
		return false;
	}

	protected void fillDocumentFields(Document doc, long id){
		m_def.getFieldDef(ID_FIELD).serialize(doc, id);
	}

	public LongListResponse processRequest(CollectionViewRequest req) {
		IIndexStorage strg = (IIndexStorage) ApiStack.getInterface(IIndexStorage.class);
		LongListResponse res = null;
		Query query = CVR2LuceneQuery.cvr2Query(req, getFlatViewDef().getFieldDefs());
		Sort sort = CVR2LuceneQuery.cvr2Sort(req);

		// A request that yields no query gets an empty response that carries only the requested
		// column names.
		if (null == query) {
			res = new LongListResponse(req);
			res.setColNames(req.getColumns());
			return res;
		}

		// A limit of 0 means no explicit limit and is replaced by getMaximLimit; reqNum adds
		// startFrom because the filtered hits must also cover the rows before the page.
		int limit = (req.getLimit()==0)? getMaximLimit():req.getLimit();
		int reqNum = limit + req.getStartFrom();
		int selection = getDefaultSelection();

		ScoreDoc[] docs;

		// Example: limit 50 from 0 with 1000 total hits; the first search fetches 200, and if
		// filtering leaves 30 the loop repeats with 1000, then ends because 1000 covers every hit.
		do{
			TopDocs searchRes = strg.search(getInstanceId(), query, selection, sort);

			docs = searchRes.scoreDocs;

			docs = filterDocs(strg, req, docs);

			// Once the fetch size already covers every hit, a wider search cannot return more, so
			// the loop ends even if too few hits remain.
			if(selection >= searchRes.totalHits){
				break;
			}

			selection = searchRes.totalHits;

		}while (docs.length < reqNum);

		res = CVR2LuceneQuery.processRequest(req, getFlatViewDef(), docs);
		return res;
	}

	protected int getDefaultSelection() {
		return 200;
	}

	protected int getMaximLimit() {
		return 10000000;
	}

	/**
	 * Hook for subclasses; here every hit is kept.
	 */
	protected ScoreDoc[] filterDocs(IIndexStorage stg, CollectionViewRequest req, ScoreDoc[] docs) {
		return docs;
	}

	/**
	 * A null name adds nothing; other names go only to the analyzed name field.
	 */
	protected void fillNameField(Document doc, Object vname){
		if(null != vname){
			m_def.getFieldDef(NAME_ANALYZED_FIELD).serialize(doc, vname);
		}
	}

	public int getPersistedVersion() {
		return m_persistedVersion;
	}

}
