/*
 * Defines a deprecated project-overview flat view whose instances hang off holder files and cover
 * the subtree below them. The constructor registers file, workflow and overview-specific fields
 * and clears the cached filetype id set. That set, built lazily by getActivatedFtIds, drives two
 * things. It is the filter for the child walker used to fill a new instance. It also bounds the
 * upward climb in getWantedHolders that finds every ancestor holder affected by a change.
 * getFilesByTypeIds gathers a whole subtree by running one parent-id query repeatedly.
 */
package com.beldevex.server.plugins.kernel.fv;

import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.files.FTDocumentation;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTForum;
import com.beldevex.server.plugins.kernel.files.FTPackage;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTWiki;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeHeadersFactory;
import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewDef;
import com.beldevex.server.plugins.kernel.flatviews.TreeWalker;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Field;

@Deprecated
public class FVDProjectOverview extends StorageFlatViewDef {

	@Override
	public int getVersion() {
		return 3;
	}

	@Override
	public Set<Long> getWantedHolders(long fileId) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);

		Set<Long> res = new HashSet<Long>();
		// climb up while the parent collections are of activated filetypes
		for (long curId = fileId;;){
			IFileApi.ParentsInfo info = gen.queryParentsInfo(curId);
			if (null == info || Arrays.binarySearch(getActivatedFtIds(), info.getCollectionType()) < 0)
				break;
			res.add(info.getParentFileId());
			curId = info.getParentFileId();
		}
		return res;
	}

	@Override
	public boolean isPositionSensitive() {
		return true;
	}
	
	String []FILE_FIELDS = new String[]{
				"parent_id",
				"created",
				"creator",
				"modified",
				"modifier",
				"owner",
				"name",
				"descr",
				"ordno",
				"is_active",
				"status",
				"secret_level",
				"result_id",
				"due_datetime",
				"start_datetime",
				"assignee_id",
				"follow_up_id",
				"issue_subtype_id",
				"severity",
				"actor_state",
				"close_datetime",
		};


	public FVDProjectOverview(){
		addStdFieldDefs();
		addFieldDef(FVFDef.fromFieldDef(TFile.parent_id));
		addFieldDef(new FVFDef.FVFWikiDef(TFile.descr.getName(), 1000));
		addFieldDef(FVFDef.fromFieldDef(TFile.owner));
		addFieldDef(FVFDef.fromFieldDef(TFile.creator));
		addFieldDef(FVFDef.fromFieldDef(TFile.modifier));
		addFieldDef(FVFDef.fromFieldDef(TFile.created));
		addFieldDef(FVFDef.fromFieldDef(TFile.modified));
		addFieldDef(FVFDef.fromFieldDef(TFile.ordno));
		addFieldDef(FVFDef.fromFieldDef(TFile.is_active));
		addFieldDef(FVFDef.fromFieldDef(TFile.state));
		addFieldDef(FVFDef.fromFieldDef(TFile.secret_level));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.assignee_id));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.follow_up_id));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.start_datetime));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.due_datetime));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.result_id));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.severity));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.close_datetime));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.issue_subtype_id));
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.actor_state));
		
		addFieldDef(FVFDef.fromFieldDef(TFileWorkflow.milestone_id));
		
		// Path and filetype name are NOT_ANALYZED, so Lucene indexes each value as one whole term
		// that only exact matches hit.
		addFieldDef(new FVFDef(ProjectOverview.f_path.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED, 0));
		addFieldDef(FVFDef.fromFieldDef(ProjectOverview.f_can_be_assigned.getFieldDef()));
		addFieldDef(FVFDef.fromFieldDef(IIdDef.Helper.getFieldDef(ProjectOverview.f_filetype_id)));
		addFieldDef( new FVFDef(ProjectOverview.f_filetype.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED, 0) );
		addFieldDef(FVFDef.fromFieldDef(ProjectOverview.f_start_datetime_has_value.getFieldDef()));
		addFieldDef(FVFDef.fromFieldDef(ProjectOverview.f_due_datetime_has_value.getFieldDef()));
		addFieldDef(FVFDef.fromFieldDef(ProjectOverview.f_ord.getFieldDef()));
		// Forces getActivatedFtIds to rebuild the id set from the filetype headers on first use.
		m_activatedFtIds = null;
	}
		
	@Override
	public IFlatViewInstance getNewFlatViewInstance(long instanceId, long holderId) {
		// The value the superclass returns is ignored. Callers always receive a new
		// FVIProjectOverview at version 0.
		super.getNewFlatViewInstance(instanceId, holderId);
		return new FVIProjectOverview(this, instanceId, holderId, 0);
	}
	
	@Override
	public IFlatViewInstance getExistingFlatViewInstance(long instanceId, 
			long holderId, int persistedVersion) {
		return new FVIProjectOverview(this, instanceId, holderId, persistedVersion);
	}
	
	@Override
	public Iterator<Long> getNewInstanceFileIterator(long holderId) {
		// Fills a new instance from the children below holderId, keeping only files whose types
		// are in the activated set.
		return new FVIIterator(new TreeWalker(new TreeWalker.ChildsWalker(getActivatedFtIds()), holderId));
	}

	/**
	 * Sorted cache of filetype ids, null until the first getActivatedFtIds call. It is volatile so
	 * a finished array written by one thread is seen whole by others.
	 */
	volatile long []m_activatedFtIds;
	static final Class[] INCLUDED_PASSIVE_FILETYPES = new Class[]{
			// usual collections
		FTPackage.class, FTFolder.class, FTDocumentation.class, 
			// conversations
		FTWiki.class, FTForum.class, FTTopic.class,
	};

	private long[] getActivatedFtIds() {
		if (null == m_activatedFtIds){			
			FiletypeHeadersFactory.FiletypeHeaders.FileTypeHeader[] headers = TFiletype.PQGetFiletypeHeadersGlobal.exec();
			
			ArrayList<Long> res = new ArrayList<Long>();
			for (FiletypeHeadersFactory.FiletypeHeaders.FileTypeHeader header : headers){				
				// filetypes having the activated flag set
				if ((header.getFlags() & 0x20L) == 0x20L){
					res.add(header.getId());
				}
			}
			// add passive filetypes
			long []ids = new long [res.size() + INCLUDED_PASSIVE_FILETYPES.length];
			int i;
			for (i = 0; i < res.size(); i++)
				ids[i] = res.get(i);
			IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
			for (Class ft : INCLUDED_PASSIVE_FILETYPES)
				ids[i++] = meta.getFiletype(ft).getId(); 
			// Sorting is required because getWantedHolders looks ids up with Arrays.binarySearch.
			Arrays.sort(ids);
			m_activatedFtIds = ids;
		}
		return m_activatedFtIds;
	}

	List<Long> getFilesByTypeIds(PrepStmt ps, long parentId) {
		ArrayList<Long> res = new ArrayList<Long>();
		getFilesByTypeIds_rec(res, ps, parentId);
		return res;
	}

	/**
	 * Each call appends the direct children of parentId, then recurses into exactly the entries it
	 * appended. stPos and endPos are taken first, because recursion keeps growing the list.
	 * Example: P has children A and B, and A has A1. The list becomes [A, B], then A1, giving A,
	 * B, A1. The statement must take the parent id as parameter 1 and return the child id in
	 * column 1. Each result set is read to the end before the statement runs again.
	 */
	private void getFilesByTypeIds_rec(ArrayList<Long> res, PrepStmt ps, long parentId) {
		int stPos = res.size();
		ps.setLong(1, parentId);
		for (ResSet rs = ps.executeQuery(); rs.next();)
			res.add(rs.getLong(1));
		int endPos = res.size();
		for (int i = stPos; i < endPos; i++)
			getFilesByTypeIds_rec(res, ps, res.get(i));
	}
}
