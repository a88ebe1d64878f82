/*
 * Builds index documents for the ProjectOverview filetype and filters them by secret level.
 * fillDocumentFields lets the base class fill its fields, then asks a fresh ProjectOverview for
 * every field of that filetype for this holder and id. filterDocs gives SearchHelper a getter that
 * supports only id and document lookups, together with the user's access level at the request
 * parent.
 */
package com.beldevex.server.plugins.kernel.fv;

import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.flatviews.SearchHelper;
import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewDef;
import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewInstance;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;

public class FVIProjectOverview extends StorageFlatViewInstance {

	public FVIProjectOverview(StorageFlatViewDef def, long instanceId, long holderId, int persistedVersion) {
		super(def, instanceId, holderId, persistedVersion);
	}

	@Override
	protected void fillDocumentFields(Document doc, long id) {
		// The base class fields go in first; the filetype's own fields are then added to the same
		// document.
		super.fillDocumentFields(doc, id);

		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		
		IFiletype ft = meta.getFiletype(ProjectOverview.class);
		
		// cols follows the filetype's field order, and getFileFields is expected to return values
		// in that same order, so vals[i] is stored under cols[i].
		List<String> cols = new ArrayList<String>();
		for(IField field:ft.getFields()) {
			cols.add(field.getName());
		}

		Class dsClass = ProjectOverview.class;
		try {
			
			// A new ProjectOverview is created by reflection on each call, and the values are
			// fetched for this instance's holder id.
			ProjectOverview ds = (ProjectOverview) dsClass.newInstance();
			Object[] vals = ds.getFileFields(getHolderId(), id, cols.<String>toArray(new String[cols.size()]));
			for(int i=0;i<vals.length;i++) {
				String fName = cols.get(i);
				StorageFlatViewDef.FVFDef def = m_def.getFieldDef(fName);
				ApiAlgs.assertNotNull(def, fName);
				def.serialize(doc, vals[i]);
			}
			// The filetype's fields must include TFile.name, because its position in cols selects
			// which value goes to fillNameField.
			fillNameField(doc, vals[cols.indexOf(TFile.name.getName())]);
		} catch (Exception e) {
			// Unlike FVIIndex, errors here are rethrown, so indexing this id fails instead of
			// producing a partial document.
			ApiAlgs.rethrowException(e);
		}		
	}

	@Override
	protected ScoreDoc[] filterDocs(final IIndexStorage stg, CollectionViewRequest req, ScoreDoc[] docs) {
		// The access level belongs to the current user and is read from the request parent's
		// tree-cache item.
		int usl = ((IActualUserAccessLevel)Helper.getTCItem(req.getParentId(), IActualUserAccessLevel.class)).getValue(SrvApiAlgs.getICurrentUser().getCurrentUserSID());

		SearchHelper sh = new SearchHelper();
		
		final StorageFlatViewDef.FVFDef fIdDef = m_def.getFieldDef(ID_FIELD);
		
		// Only file ids and documents come from storage; the parent id lookup always returns 0,
		// and the lookups by file id and by filetype always return null.
		SearchHelper.IStrgGetter strgGetter = new SearchHelper.IStrgGetter() {
			
			@Override
			public Integer getDocByFileId(long id) {
				return null;
			}
			
			@Override
			public long getFileIdByDoc(int ndoc) {
				return ((Number)fIdDef.deserialize(stg.document(ndoc))).longValue();
			}

			@Override
			public long getParentIdByDoc(int ndoc) {
				return 0;
			}

			@Override
			public String getFiletypeByDoc(int ndoc) {
				return null;
			}

			@Override
			public Document getDocument(int ndoc) {
				return stg.document(ndoc);
			}

			@Override
			public StorageFlatViewDef.FVFDef getFVFDef(String fname) {
				return m_def.getFieldDef(fname);
			}};
		
		// Only the secret-level filter is applied, with the same 1000 argument that FVIIndex
		// passes.
		return sh.scoreDocFilterBySecretLevel(docs, strgGetter, usl, 1000);
		
	}

}
