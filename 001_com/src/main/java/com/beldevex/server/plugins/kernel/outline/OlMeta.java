/*
 * Resolves, once per instance, the lookup data the outline code needs: numeric filetype ids for
 * several fixed groups of filetype classes, a few reserved user keys, and the column position of
 * every outline field in the raw response built for CDOutline. All of it is computed in the
 * instance initializer from the IFileApi.IMeta interface obtained through ApiStack, so that
 * interface must be available whenever an OlMeta is constructed. The idx_ fields let callers read
 * a row's Object[] fields by position, as the trace helpers at the end do with idx_name, idx_path
 * and idx_id. The trace helpers only write to the log.
 */
package com.beldevex.server.plugins.kernel.outline;

import com.evtanix.wfp.TMyIssuesEntries;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.files.FTCompany;
import com.beldevex.server.plugins.kernel.files.FTDepartment;
import com.beldevex.server.plugins.kernel.files.FTDocumentation;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTForum;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.files.FTPackage;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRequirements;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTWiki;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class OlMeta{
	
	/**
	 * Main filetype group: its ids fill filetypeIds, it is the only group scanned for assignable
	 * filetypes, and its class names go into filetypeIdToNames.
	 */
	@SuppressWarnings("rawtypes")
	public
	Class[] filetypes = new Class[]{
		FTIssue.class,
		FTRequirement.class,
		FTProject.class,
		FTIssues.class,
		FTRequirements.class,
		FTMilestones.class,
		FTMilestone.class,
		FTPackage.class,
		FTFolder.class,
		FTDocumentation.class,
		FTCompany.class,
		FTDepartment.class
	};
	
	/**
	 * Resolved into passiveFiletypeIds; none of these classes appears in filetypes.
	 */
	@SuppressWarnings("rawtypes")
	public
	Class[] passiveFiletypes = new Class[]{
		FTWiki.class,
		FTTopic.class,
		FTForum.class,
		FTRoot.FTPublicSection.FTPublicLocale.class
	};
	
	/**
	 * Resolved into tocIds; its class names are also added to filetypeIdToNames, which is how
	 * FTWiki, absent from filetypes, gets a name entry.
	 */
	@SuppressWarnings("rawtypes")
	public
	Class[] tocFiletypes = new Class[]{
		FTWiki.class,
		FTFolder.class,
		FTDocumentation.class,
		FTRequirement.class,
		FTRequirements.class,
		FTPackage.class,
		FTIssues.class
	};

	@SuppressWarnings("rawtypes")
	public Class[] milestoneSearchFiletypes = new Class[]{
		FTProject.class,
		FTIssues.class,
		FTRequirements.class,
		FTMilestones.class,
		FTMilestone.class,
		FTPackage.class,
		FTFolder.class,
		FTDocumentation.class
	};
	
	@SuppressWarnings("rawtypes")
	public Class[] issueSourcesFiletypes = new Class[]{
		FTProject.class,
		FTIssues.class,
		FTPackage.class
	};
	
	/**
	 * Maps each column name to its zero-based position in the CDOutline raw response, in column
	 * order; every idx_ field below is a lookup in this map.
	 */
	public final Map<String, Integer> cdOutlineNames;

	public final Set<Long> filetypeIds;
	public final Set<Long> passiveFiletypeIds;
	public final Set<Long> tocIds;
	public final Set<Long> milestoneSearchFiletypeIds;
	public final Set<Long> issueSourcesFiletypesIds;
	/**
	 * Subset of filetypeIds whose filetype carries the FF_CAN_BE_ASSIGNED flag.
	 */
	public final Set<Long> assignableFiletypeIds;
	/**
	 * Holds the ids of FTIssue and FTRequirement only.
	 */
	public final Set<Long> issueFiletypeIds;
	public final Long idCDOutline;
	public final Long idAdmin;
	public final Long milestoneId;
	public final Long idSystem;
	/**
	 * Maps a filetype id to a fully qualified class name, covering the union of filetypes and
	 * tocFiletypes; a class found in both arrays is written twice with the same name.
	 */
	public final Map<Long, String> filetypeIdToNames;
	
	
	/**
	 * Positions into a row's Object[] fields, each resolved by column name, so they follow
	 * whatever column order the CDOutline response lists.
	 */
	public final int idx_created;
	public final int idx_modified;
	public final int idx_filetype_id;
	public final int idx_super_dc_count;
	public final int idx_super_dc_count_nc;
	public final int idx_can_be_assigned;
	public final int idx_filetype;
	public final int idx_severity;
	public final int idx_id;
	public final int idx_name;
	public final int idx_path;
	public final int idx_ord;
	public final int idx_status;
	public final int idx_level;
	public final int idx_actor_state;
	public final int idx_assignee;
	public final int idx_responsible;
	public final int idx_milestone_id;
	public final int idx_super_parent_id;
	public final int idx_issue_subtype_id;
	public final int idx_due_datetime;
	public final int idx_wf_id;
	public final int idx_wf_status_id;
	public final int idx_mie_bold;
	public final int idx_mie_ord;
	public final int idx_mie_datetime;
	public final int idx_mie_unread;
	public final int idx_wf_status_importance;
	public final int idx_tags;
	
	public final int idx_wf_status_datetime;
	public final int idx_is_topmost_task;
	public final int idx_est;
	public final int idx_sum_est_not_closed;
	public final int idx_importance;
	public final int idx_spent;
	public final int idx_sum_spent;
	public final int idx_sum_est;
	{
		// This block runs after the array field initializers above because Java runs field and
		// instance initializers in textual order; moved above the arrays, it would find them null.
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		idCDOutline = meta.getFiletype(CDOutline.class).getId();
		idAdmin = SrvApiConsts.ReservedKeys.ADMIN.getKey();
		idSystem = SrvApiConsts.ReservedKeys.SYSTEM.getKey();
		milestoneId = meta.getFiletype(FTMilestone.class).getId();
		filetypeIdToNames = new HashMap<Long, String>();
		{
			Set<Long> res = new HashSet<Long>(filetypes.length);
			for(Class cls : filetypes) {
				res.add(meta.getFiletype(cls).getId());
				filetypeIdToNames.put(meta.getFiletype(cls).getId(), cls.getName());
			}
			for(Class cls : tocFiletypes) {
				filetypeIdToNames.put(meta.getFiletype(cls).getId(), cls.getName());
			}
			filetypeIds = res;
		}

		milestoneSearchFiletypeIds = initFiletypesIds(meta, OlMeta.this.milestoneSearchFiletypes);
		
		issueSourcesFiletypesIds = initFiletypesIds(meta, OlMeta.this.issueSourcesFiletypes);
		
		passiveFiletypeIds = initFiletypesIds(meta, passiveFiletypes);
		
		tocIds = initFiletypesIds(meta, tocFiletypes);
		
		{
			// Only filetypes is scanned, so a flagged class that appears solely in another group
			// is not included.
			Set<Long> res = new HashSet<Long>(1);
			for (Class cls : filetypes) {
				IFiletype ft = meta.getFiletype(cls);
				// filetypes flagged as assignable
				if (ft.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED))
					res.add(ft.getId());
			}
			assignableFiletypeIds = res;
		}
		
		{
			Set<Long> res = new HashSet<Long>(1);
			res.add(meta.getFiletype(FTIssue.class).getId());
			res.add(meta.getFiletype(FTRequirement.class).getId());
			issueFiletypeIds = res;
		}
		
		
		{
			cdOutlineNames = new HashMap<String,Integer>();
			// Positions follow the order colNames yields: if the fourth column is the name column,
			// it is stored as 3 and idx_name becomes 3.
			CustomDataset.RawResponse rr = CustomDataset.createRawResponse(CDOutline.class.getName());
			int idx = 0;
			for(String colName : rr.res.colNames())
				cdOutlineNames.put(colName, idx++);
		}
		
		// Each Integer is auto-unboxed to int, so a field name missing from the CDOutline columns
		// makes get return null and construction fail with a NullPointerException; every listed
		// field must be present.
		idx_created = cdOutlineNames.get(ProjectOverview.f_created.getName());
		idx_modified = cdOutlineNames.get(ProjectOverview.f_modified.getName());
		idx_filetype_id = cdOutlineNames.get(ProjectOverview.f_filetype_id.getName());
		idx_super_dc_count = cdOutlineNames.get(CDOutline.f_super_dc_count.getName());
		idx_super_dc_count_nc = cdOutlineNames.get(CDOutline.f_super_dc_count_nc.getName());
		idx_can_be_assigned = cdOutlineNames.get(ProjectOverview.f_can_be_assigned.getName());
		idx_filetype = cdOutlineNames.get(ProjectOverview.f_filetype.getName());
		idx_severity = cdOutlineNames.get(TFileWorkflow.severity.getName());
		idx_id = cdOutlineNames.get(TFile.id.getName());
		idx_name = cdOutlineNames.get(TFile.name.getName());
		idx_path = cdOutlineNames.get(ProjectOverview.f_path.getName());
		idx_ord = cdOutlineNames.get(ProjectOverview.f_ord.getName());
		idx_status = cdOutlineNames.get(TFile.state.getName());
		idx_level = cdOutlineNames.get(CDOutline.f_level.getName());
		idx_actor_state = cdOutlineNames.get(TFileWorkflow.actor_state.getName());
		idx_assignee = cdOutlineNames.get(TFileWorkflow.assignee_id.getName());
		idx_responsible = cdOutlineNames.get(TFileWorkflow.follow_up_id.getName());
		idx_milestone_id = cdOutlineNames.get(TFileWorkflow.milestone_id.getName());
		idx_super_parent_id = cdOutlineNames.get(CDOutline.f_super_parent_id.getName());
		idx_issue_subtype_id = cdOutlineNames.get(TFileWorkflow.issue_subtype_id.getName());
		idx_due_datetime =cdOutlineNames.get(TFileWorkflow.due_datetime.getName());
		idx_wf_id = cdOutlineNames.get(TFileWorkflow.wf_id.getName());
		idx_wf_status_id = cdOutlineNames.get(TFileWorkflow.wf_status_id.getName());
		idx_mie_bold = cdOutlineNames.get(TMyIssuesEntries.mie_bold.getName());
		idx_mie_ord = cdOutlineNames.get(TMyIssuesEntries.mie_ord.getName());
		idx_mie_datetime = cdOutlineNames.get(TMyIssuesEntries.mie_datetime.getName());
		idx_mie_unread = cdOutlineNames.get(TMyIssuesEntries.mie_unread.getName());
		idx_wf_status_importance = cdOutlineNames.get(CDOutline.f_wf_status_importance.getName());
		idx_tags = cdOutlineNames.get(CDOutline.f_tags.getName());
		idx_wf_status_datetime = cdOutlineNames.get(CDOutline.f_wf_status_datetime.getName());
		idx_is_topmost_task = cdOutlineNames.get(CDOutline.f_is_topmost_task.getName());
		idx_est = cdOutlineNames.get(CDOutline.f_est.getName());
		idx_sum_est_not_closed = cdOutlineNames.get(CDOutline.f_sum_est_not_closed.getName());
		idx_importance = cdOutlineNames.get(CDOutline.f_importance.getName());
		idx_spent = cdOutlineNames.get(CDOutline.f_spent.getName());
		idx_sum_spent = cdOutlineNames.get(CDOutline.f_sum_spent.getName());
		idx_sum_est = cdOutlineNames.get(CDOutline.f_sum_est.getName());
	}
	
	/**
	 * Maps each class to its filetype id; the HashSet drops repeated ids, so the result can be
	 * smaller than the array.
	 */
	Set<Long> initFiletypesIds(IFileApi.IMeta meta, @SuppressWarnings("rawtypes") Class[] filetypes) {
		Set<Long> res = new HashSet<Long>(filetypes.length);
		for(Class cls : filetypes) {
			res.add(meta.getFiletype(cls).getId());
		}
		return res;
	}


	@Deprecated	
	public void printRow(String location, Object []fields, OlRow row) {
		if(null != fields) {
			ApiAlgs.getLog(OlMeta.class).trace(location + ": "+ fields[idx_name] + ", " + fields[idx_path] + ", " + fields[idx_id]);
		} else {
			ApiAlgs.getLog(OlMeta.class).trace(location + ": " + row.getId() + ":" + row.getParentId() + ":" + row.getSuperTaskId());
		}
	}
	
	@Deprecated	
	public void printDbLevel(String location, Collection<OlRow> dbLevel, Long parentId) {
		for(OlRow row : dbLevel) {
			if(null != parentId) {
				if(!parentId.equals(row.getSuperParent()))
					continue;
			}
			printRow(location, row.getFields(), row);
		}
	}
	
	@Deprecated	
	public void printTree(String location, OlTree.OlTreeNode node, int level) {
		if(0 == level)
			ApiAlgs.getLog(OlMeta.class).trace("tree of "+location);
		printRow(location + ": level:" + level, node.getRow().getFields(), node.getRow());
		
		for(OlTree.OlTreeNode child : node.getSuperChilds()) {
			printTree(location, child, level + 1);
		}
	}
	
	@Deprecated	
	public static void printRowSt(String location, OlRow row) {
		ApiAlgs.getLog(OlMeta.class).trace(location + ": " + row.getId() + ":" + row.getParentId() + ":" + row.getSuperTaskId());
	}
	
	@Deprecated	
	public static void printTreeSt(String location, OlTree.OlTreeNode node, int level) {
		printRowSt(location + ": level:" + level, node.getRow());
		
		for(OlTree.OlTreeNode child : node.getSuperChilds()) {
			printTreeSt(location, child, level + 1);
		}
	}
}
