/*
 * Builds a map of named related items for the requested task, each entry holding id and name. The
 * "initial" entry is the highest assignable ancestor reached through supertask or parent links.
 * The "requirement" entry is the first FTRequirement parent. The "parent" and "supertask" entries
 * are the direct links. addToCtx reads one item and optionally records it. The shared mapped set
 * keeps each id under one key and stops cyclic walks.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublicInfoHandler_getTaskContext extends PublicInfoHandler {
	
	static final public String CTX_SUPERTASK ="supertask";
	static final public String CTX_PARENT ="parent";
	static final public String CTX_INITIAL ="initial";
	static final public String CTX_REQ ="requirement";
	
	/**
	 * Holds the links read for one item: parent file, supertask (may be null) and filetype name.
	 */
	static class IssueInfo {
		final Long m_parentId;
		final Long m_superTaskId;
		final String m_fileType;
		public IssueInfo(Long parentId, Long superTaskId, String fileType) {
			super();
			m_parentId = parentId;
			m_superTaskId = superTaskId;
			m_fileType = fileType;
		}
	}
	
	/**
	 * Returns the item's links, or null when the id is null, already mapped, unreadable or not
	 * assignable. When onlyReadInfo is false, it also stores {id, name} under ctxKey, replacing
	 * any entry there, and marks the id as mapped.
	 */
	IssueInfo addToCtx(Map<String, Object> ctx, Set<Long> mapped, String ctxKey, Long id, boolean onlyReadInfo) {
		if (null == id)
			return null;
		// Also stops the upward walks on a cycle.
		if (mapped.contains(id))
			return null;
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		
		IFileApi.ParentsInfo pi = gen.queryParentsInfo(id);
		if (null == pi)
			return null;
		IFiletype ft = meta.getFiletype(pi.getCollectionType());
		// only filetypes carrying flag 64 are taken into the context
		if( ! ft.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED) )
			return null;
		String fileType = ft.getName();
		
		List fields = gen.view(pi.getParentFileId(), fileType, new String[] {
						TFile.name.getName(), 
						TFileWorkflow.supertask_id.getName()}, new String[] {TFile.id.getName()}, new Object[] { id });
		if (null == fields)
			return null;
		// The view must yield exactly name and supertask_id; any VUnknown among them means the row
		// could not be read.
		if (2 != fields.size())
			return null;
		for (int i=0; i < fields.size(); i++)
			if (fields.get(i) instanceof VUnknown)
				return null;
		
		String name = (String) fields.get(0);
		Long superTaskId = (Long) fields.get(1);
		IssueInfo ii = new IssueInfo(pi.getParentFileId(), superTaskId, fileType );
		
		if ( !onlyReadInfo) {
			Map resFields = new HashMap();
			resFields.put(TFile.id.getName(), id);
			resFields.put(TFile.name.getName(), name);
			ctx.put(ctxKey, resFields);
			mapped.add(id);
		}
			
		return ii;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {

		Map<String, Object> ctx = new HashMap<String, Object>();
		Set<Long> mapped = new HashSet<Long>();
		
		// Set before filling, so an unreadable start item returns an empty map.
		res.res.setValues(Arrays.asList(new Object[] {ctx }));
		
		IssueInfo ii, iiTmp;
		
		// The start item is only read and is never mapped, so it cannot block its own parent or
		// supertask.
		ii = addToCtx(
				ctx, mapped, null, req.getParentId(), true);
		if (null == ii)
			return ;
		
		Set<Long> toRemove = new HashSet<Long>();
		Long foundId = null;
		
		// At each step the supertask is preferred over the parent.
		Long superParent = (ii.m_superTaskId != null)?ii.m_superTaskId:ii.m_parentId;
		for(;;) {
			// Each success overwrites CTX_INITIAL, so the last assignable item reached stays
			// there.
			iiTmp = addToCtx( ctx, mapped, CTX_INITIAL, superParent, false);
			if (null == iiTmp) { // walk up the parents until a requirement is found
				// Every chain id except the one kept under CTX_INITIAL is unmarked here, so it can
				// still appear as requirement, parent or supertask. The first toRemove entry is
				// null.
				mapped.removeAll(toRemove);
				Long superParent1 = ii.m_parentId;
				while(null != superParent1) {
					iiTmp = addToCtx( ctx, mapped, CTX_REQ, superParent1, false);
					if (null == iiTmp)
						break;
					if (iiTmp.m_fileType.equals(FTRequirement.class.getName()))
						break;
					// A non-requirement is dropped again, so CTX_REQ survives only when an
					// FTRequirement is found.
					ctx.remove(CTX_REQ);
					mapped.remove(superParent1);
					superParent1 = iiTmp.m_parentId;
				}
				// Skipped when the id already fills another key, for example when the parent is
				// the initial item.
				addToCtx( ctx, mapped, CTX_PARENT, ii.m_parentId, false);
				addToCtx( ctx, mapped, CTX_SUPERTASK, ii.m_superTaskId, false);
				break;
			}
					
			// Stores the previous hit, so foundId always lags one step behind the current success.
			toRemove .add(foundId);
			foundId = superParent;
			superParent = (iiTmp.m_superTaskId != null)?iiTmp.m_superTaskId:iiTmp.m_parentId;
		}
		
	}

	@Override
	public boolean isAllowedForGuest() {
		return true;
	}

}
