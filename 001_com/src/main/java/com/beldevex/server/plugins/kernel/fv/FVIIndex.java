/*
 * Builds and filters the search-index documents for files. fillDocumentFields runs a collection
 * view as the system user to copy one file's TFile columns into a Lucene document, then adds its
 * id, parent id, activity flag and filetype name and id. filterDocs hands search hits to
 * SearchHelper through an anonymous getter that reads ids, parents and filetypes back out of the
 * index storage. It filters either by several parent nodes or by one parent plus the current
 * user's access level.
 */
package com.beldevex.server.plugins.kernel.fv;

import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.cd.Index;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.flatviews.SearchHelper;
import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewDef;
import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewInstance;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IIsActive;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class FVIIndex extends StorageFlatViewInstance {
	
	/**
	 * Order matters: fillDocumentFields stores the i-th value of the view response under the i-th
	 * name here, so reordering changes which field each value lands in.
	 */
	String[] TFILE_FIELDS = new String[]{
			TFile.created.getName()
			,TFile.creator.getName()
			,TFile.modified.getName()
			,TFile.modifier.getName()
			,TFile.owner.getName()
			,TFile.name.getName()
			,TFile.descr.getName()
			,TFile.ordno.getName()
			,TFile.secret_level.getName()
			,TFile.state.getName()
			,};



	public FVIIndex(FVDIndex def, long instanceId, long holderId, int persistedVersion) {
		super(def, instanceId, holderId, persistedVersion);
	}

	
	@Override
	protected void fillDocumentFields(Document doc, long id) {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		
		// The GROUND reserved key gets no fields at all, so its document stays empty.
		if (SrvApiConsts.ReservedKeys.GROUND.getKey()==id)
			return;
		
		// Parent info supplies both the parent folder that scopes the view and the collection type
		// whose filetype name becomes the view target.
		IFileApi.ParentsInfo parentInfo = gen.getParentsInfo(id);
		IFiletype ft = meta.getFiletype(parentInfo.getCollectionType());
		
		// The view runs as the system user, and the finally pops that identity again even when the
		// view or the logging throws.
		ICurrentUser.Helper.pushSystem();
		try {
			try {
				CollectionViewRequest req = new CollectionViewRequest();
				req.setParentId(parentInfo.getParentFileId());
				req.setTarget(ft.getName());
				req.getColumns().addAll(Arrays.asList(TFILE_FIELDS));
				// The where clause narrows the view to this single id.
				req.getWhere().put(TFile.id.getName(), id);
				req.getWhere().put(TFile.is_active.getName(), 2);
				LongListResponse resp = null;

				resp = gen.view(req );
				
				// Values are matched to TFILE_FIELDS by position, and assertNotNull stops if this
				// view definition has no field for a column.
				for(int i=0;i<resp.values().size();i++){
					StorageFlatViewDef.FVFDef fvfDef = m_def.getFieldDef(TFILE_FIELDS[i]);
					ApiAlgs.assertNotNull(fvfDef,TFILE_FIELDS[i]);
					fvfDef.serialize(doc, resp.values().get(i));
				}
				
				// The name column is also passed to fillNameField, read from row 0 of the
				// response.
				fillNameField(doc, resp.getCell(0, TFile.name));
				
			}catch (Throwable t) {
				ApiAlgs.getLog(this).error("Error getting doc fields for id ="+id, t);
			}
			
			String msg = "ID: "+ id;
			ApiAlgs.getLog(this).trace(msg);
		} finally {
			ICurrentUser.Helper.popUser();
		}

		// These fields are written outside the try, so they are present even when the view failed;
		// is_active comes from the tree-cache item, not from the view.
		m_def.getFieldDef(TFile.id.getName()).serialize(doc, id);
		long parentFileId = parentInfo.getParentFileId();
		m_def.getFieldDef(TFile.parent_id.getName()).serialize(doc, parentFileId);
		m_def.getFieldDef(TFile.is_active.getName()).serialize(doc, Helper.getTCItem(id, IIsActive.class).isActive());
		m_def.getFieldDef(Index.f_filetype.getName()).serialize(doc, ft.getName());
		m_def.getFieldDef(Index.f_filetype_id.getName()).serialize(doc, parentInfo.getCollectionType());
	}

	@Override
	protected ScoreDoc[] filterDocs(final IIndexStorage stg, CollectionViewRequest req, ScoreDoc[] docs) {
		
		// Inner-file filtering is on only when the first request argument equals 1 (any Number).
		boolean bFilterInnerFiles = !req.getArgs().isEmpty() && 1 == ((Number)req.getArgs().get(0)).intValue();
		
		SearchHelper sh = new SearchHelper();
		// The getter caches the three field definitions once; getDocByFileId runs a term query on
		// the id field capped at one hit and returns null when nothing matches.
		SearchHelper.IStrgGetter strgGetter = new SearchHelper.IStrgGetter() {
			
			final StorageFlatViewDef.FVFDef fIdDef = m_def.getFieldDef(ID_FIELD);
			final StorageFlatViewDef.FVFDef fFiletypeDef = m_def.getFieldDef(Index.f_filetype.getName());
			final StorageFlatViewDef.FVFDef fParentIdDef = m_def.getFieldDef(TFile.parent_id.getName()); 
			
			@Override
			public Integer getDocByFileId(long id) {
				TermQuery query = new TermQuery(new Term(ID_FIELD, fIdDef.toString(id)));
				TopDocs resDocs = stg.search(getInstanceId(), query , 1, new Sort());
				if (0==resDocs.totalHits)
					return null;
				return resDocs.scoreDocs[0].doc;
			}
			
			@Override
			public long getFileIdByDoc(int ndoc) {
				return ((Number)fIdDef.deserialize(stg.document(ndoc))).longValue();
			}

			@Override
			public long getParentIdByDoc(int ndoc) {
				return ((Number)fParentIdDef.deserialize(stg.document(ndoc))).longValue();
			}

			@Override
			public String getFiletypeByDoc(int ndoc) {
				return (String)fFiletypeDef.deserialize(stg.document(ndoc));
			}

			@Override
			public Document getDocument(int ndoc) {
				return stg.document(ndoc);
			}

			@Override
			public StorageFlatViewDef.FVFDef getFVFDef(String fname) {
				return m_def.getFieldDef(fname);
			}};
		
		List<Long> extraParents;
		// The second argument is a long[] of extra node ids. Each is kept only if the current user
		// is SYSTEM or has ALLOWED direct access to that node for the Index filetype under the
		// every-file-type key.
		if (req.getArgs().size()>=2) {
			long[] args = (long[]) req.getArgs().get(1);
			ITreeCache tc = SrvApiAlgs.getITreeCache();
			Long rsId = Helper.getFiletypeId(Index.class);
			extraParents = new ArrayList<Long>();
			for(long nodeId:args) {
				if(SrvApiAlgs.getICurrentUser().getCurrentUserSID()== SrvApiConsts.ReservedKeys.SYSTEM.getKey()||
						IDirectAccessRights.Access.ALLOWED.equals(CollectionViewRequestHandler.getDirectAccess(tc.getNode(nodeId), rsId, SrvApiConsts.ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey())))
					extraParents.add(nodeId);
			}
		}else {
			extraParents = Collections.emptyList();
		}

		// The request parent goes first and the accepted extras follow. For example, parent 10
		// with extras {20,30} gives {10,20,30}; this branch passes no user access level.
		if (!extraParents.isEmpty()) {
			long[] parents = new long[1+extraParents.size()];
			parents[0] = req.getParentId();
			int i=1;
			for(Long v:extraParents) {
				parents[i++] = v;
			}
			return sh.scoreDocFilter(docs, strgGetter, parents, 1000, bFilterInnerFiles);
		} else {
			// Without extra parents, results are limited to the request parent, using the current
			// user's access level read from that parent's tree-cache item.
			int usl = ((IActualUserAccessLevel)Helper.getTCItem(req.getParentId(), IActualUserAccessLevel.class)).getValue(SrvApiAlgs.getICurrentUser().getCurrentUserSID());
			return sh.scoreDocFilter(docs, strgGetter, req.getParentId(), usl, 1000, bFilterInnerFiles);
		}
	}
	

}
