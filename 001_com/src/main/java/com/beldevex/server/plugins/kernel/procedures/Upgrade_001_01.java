/*
 * Upgrades the kernel data model in one pass over run, calling the shared DPPHelper, PrepareRoot
 * and Helper routines and the IGeneral file API. It sets flag bits on several filetypes and builds
 * custom data sources for the index, project overview and user connection views. It also creates a
 * chat filetype, forum and workflow-defaults tables, groups, service files and access entries, and
 * moves or deactivates existing entries through one reused Deactivator. Some steps depend on
 * earlier ones, so the order of the calls matters.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.Index;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.cd.UserConnections;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTChat;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype.FTTableDef;
import com.beldevex.server.plugins.kernel.files.FTFlatViewDef;
import com.beldevex.server.plugins.kernel.files.FTForum;
import com.beldevex.server.plugins.kernel.files.FTForum.TForum;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRequirements;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Field.SystemDatetime;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.fv.FVDIndex;
import com.beldevex.server.plugins.kernel.fv.FVDMyTasks;
import com.beldevex.server.plugins.kernel.fv.FVDProjectOverview;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper.SetOfGroup;
import com.beldevex.server.plugins.kernel.services.FlatViewFeeder;
import com.beldevex.server.plugins.kernel.services.FlatViewTreeModifier;
import com.beldevex.server.plugins.kernel.tables.TAttachment;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflowDefaults;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.server.srvapi.filesystem.IFileApi.IMeta;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;
import com.beldevex.server.srvapi.filesystem.IFiletype.ITable;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.ISystemDatetime;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Data preparation procedure whose whole upgrade runs inside run; the class keeps no state between
 * calls.
 */
public class Upgrade_001_01 extends DataPreparationProcedure {
	
	
	
	public Upgrade_001_01() {
		// The procedure's identifier passed to the superclass is this class's fully qualified
		// name.
		super(Upgrade_001_01.class.getName());
	}

	@Override
	public void run() throws Exception {
		// Both API handles come from ApiStack; gen is used directly for file operations and is
		// also handed to addFlag and the Deactivator.
		IMeta meta = (IMeta)ApiStack.getInterface(IMeta.class);
		final IGeneral gen = (IGeneral)ApiStack.getInterface(IGeneral.class);
		// The same bit value is added to four filetypes here and later to FTUserMembership and
		// FTUserToProject.
		addFlag(gen, meta.getFiletype(FTIssue.class).getId(), 65536L);
		addFlag(gen, meta.getFiletype(FTComment.class).getId(), 65536L);
		addFlag(gen, meta.getFiletype(FTUser.class).getId(), 65536L);
		addFlag(gen, meta.getFiletype(FTTopic.class).getId(), 65536L);
		// Columns of the Index data source that are given as filetype fields rather than plain
		// table columns: the reference fields returned by refFields, two Index fields and the
		// FTFile id field looked up by its column name.
		ArrayList<IField> fields = new ArrayList<IField>();
		fields.addAll(Arrays.asList(DPPHelper.refFields(TFile.parent_id, TFile.owner, TFile.creator, TFile.modifier)));
		fields.add(Index.f_filetype_id);
		fields.add(Index.f_filetype);
		fields.add(Helper.getFiletype(FTFile.class).getField(TFile.id.getName()));
		// Builds the Index data source from its class and table class, each paired with a group, a
		// list of plain TFile columns and the field list above.
		DPPHelper.createCustomDS(Index.class, SrvApiConsts.Groups.ProjectReaders, 
				Index.Table.class, SrvApiConsts.Groups.Everyone, new FieldDef[]{
				TFile.created,
				TFile.modified,
				TFile.name,
				TFile.descr,
				TFile.is_active,
				TFile.ordno,
				TFile.state,
				TFile.secret_level,
			}, fields.toArray(new IField[fields.size()]));
		{
			// Every datetime column of the project overview, including the three workflow
			// datetimes, is built by cdDatetimeField, so each one is marked write-denied.
			ArrayList<IField> fields1 = new ArrayList<IField>();
			fields1.add(cdDatetimeField(TFile.created));
			fields1.add(cdDatetimeField(TFile.modified));

			fields1.add(cdDatetimeField(TFileWorkflow.due_datetime));
			fields1.add(cdDatetimeField(TFileWorkflow.start_datetime));
			fields1.add(cdDatetimeField(TFileWorkflow.close_datetime));
			
			// Reference fields here cover both TFile and workflow references such as assignee,
			// follow-up, result and subtype.
			fields1.addAll(Arrays.asList(DPPHelper.refFields(TFile.parent_id, TFile.owner, TFile.creator, TFile.modifier, TFileWorkflow.result_id, TFileWorkflow.assignee_id, TFileWorkflow.follow_up_id, TFileWorkflow.issue_subtype_id)));
			fields1.addAll(Arrays.asList(
					ProjectOverview.f_filetype_id, ProjectOverview.f_filetype, ProjectOverview.f_path, ProjectOverview.f_can_be_assigned, ProjectOverview.f_start_datetime_has_value, ProjectOverview.f_due_datetime_has_value));
			
			// Unlike the Index source, the overview lists TFile.id among the plain columns and is
			// paired with WorkflowReaders instead of ProjectReaders.
			DPPHelper.createCustomDS(ProjectOverview.class, SrvApiConsts.Groups.WorkflowReaders, 
				ProjectOverview.Table.class, SrvApiConsts.Groups.Everyone, new FieldDef[]{
				TFile.id,
				TFile.name,
				TFile.descr,
				TFile.is_active,
				TFile.ordno,
				TFile.state,
				TFile.secret_level,
				TFileWorkflow.severity,
				TFileWorkflow.actor_state
			}, fields1.toArray(new IField[fields1.size()]));
		}
		// Creates the FTFlatViewDef filetype under SYSTEM_DATA; the three flat view definition
		// files created near the end of run are of this type, so this must come first.
		PrepareRoot.createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey(), FTFlatViewDef.class.getName(), null, null, 5124L);
		// The value 32 is also added later to the project root filetype.
		addFlag(gen, meta.getFiletype(FTIssues.class).getId(), 32L);
		addFlag(gen, meta.getFiletype(FTMilestones.class).getId(), 32L);
		addFlag(gen, meta.getFiletype(FTRequirements.class).getId(), 32L);
		// The MyTasks table is found in the filetype's table map by the table class name and cast
		// to ITable to read its id.
		final long table = ((ITable)Helper.getFiletype(MyTasks.class).getTables().get(MyTasks.Table.class.getName())).getId();
		PrepareRoot.addField(table, MyTasks.f_filetype, ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Users, null);

		// Chat is created as an inner-type extension of FTFile, and its returned id is the
		// resource for the permissions set just below.
		long chatId = PrepareRoot.createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey(), FTChat.class.getName(), Helper.getFiletypeId(FTFile.class), ExtensionMode.INNER_TYPE, 65536L);
		{
			// The owner field id is put into a SetOfGroup next to a real group id, so the owner
			// field itself acts as a principal.
			long ownerId = Helper.getFieldId(FTFile.class, TFile.owner.getName());
			SetOfGroup ownerAndDisMod = new SetOfGroup(SrvApiConsts.Groups.DiscussionModerators.id, ownerId);
			// The same owner-plus-moderators set fills three of the six permission slots, two
			// slots are null, and the first slot holds participants, assignees and owners.
			DPPHelper.setFiletypePermission(ReservedKeys.ROOT.getKey(), chatId, SrvApiConsts.Groups.ProjectReaders, 
					new SetOfGroup(SrvApiConsts.Groups.DiscussionParticipants.id, SrvApiConsts.Groups.Assignees.id, SrvApiConsts.Groups.Owners.id)
					, ownerAndDisMod
					, null
					, ownerAndDisMod
					, null
					, ownerAndDisMod
					);
		}
		{
			Long ftForumId = Helper.getFiletypeId(FTForum.class);
			addFlag(gen, ftForumId, 8192L);
			
			// The forum table definition is a file of type FTTableDef created under the forum
			// filetype and named after TForum; its returned id is the table that receives the two
			// fields below.
			long forumTableId = Helper.createFile(ftForumId, FTTableDef.class, new NamedVar(TFile.name.getName()
					, TForum.class.getName()));
			// ProjectManagers is given for both group arguments of each new forum field.
			DPPHelper.addField(forumTableId, FTForum.f_public_comments.getFieldDef(), ReservedKeys.ROOT.getKey(),  SrvApiConsts.Groups.ProjectManagers,  SrvApiConsts.Groups.ProjectManagers);
			DPPHelper.addField(forumTableId, FTForum.f_public_topics.getFieldDef(), ReservedKeys.ROOT.getKey(),  SrvApiConsts.Groups.ProjectManagers,  SrvApiConsts.Groups.ProjectManagers);
			
		}
		// Each call pairs a group constant with a second group from Groups; together the seven
		// calls create seven groups.
		DPPHelper.createGroup(Groups.Manager, Groups.ProjectManagers);
		DPPHelper.createGroup(Groups.Executor, Groups.TeamMembers);
		DPPHelper.createGroup(Groups.DocumentationWriter, Groups.DocumentationWriters);
		DPPHelper.createGroup(Groups.Moderator, Groups.DiscussionModerators);
		DPPHelper.createGroup(Groups.Customer, Groups.IssueCreators);
		DPPHelper.createGroup(Groups.ForumParticipant, Groups.ForumParticipants);
		DPPHelper.createGroup(Groups.Analyst, Groups.Analysts);
		// Service files are stored under SRV_ROOT_SERVICE with a reserved id, and their key column
		// holds the implementing class name.
		gen.createFile(ReservedKeys.SRV_ROOT_SERVICE.getKey()
				, FTService.class, TFile.name, "Flat View Feeder", TFile.id, ReservedKeys.SRV_FLAT_VIEW_FEEDER.getKey(), TFileKey.key, FlatViewFeeder.class.getName());
		gen.createFile(ReservedKeys.SRV_ROOT_SERVICE.getKey()
		, FTService.class, TFile.name, "Flat View Tree Modifier", TFile.id, ReservedKeys.SRV_FLAT_VIEW_TREE_MODIFIER.getKey(), TFileKey.key, FlatViewTreeModifier.class.getName());
	// A single Deactivator is shared by every deactivation below; its parent id and filetype are
	// set once it is configured.
	final Deactivator deactivator = new Deactivator(gen);
	// Group whose id is the FTFile owner field id rather than a fixed group id; it is reused for
	// attachment, comment and requirement access entries.
	final SrvApiConsts.Group issueOwner = new SrvApiConsts.Group(Helper.getFieldId(FTFile.class, TFile.owner.getName()), null);
	{
		// Attachments get insert access for Owners and update, set-nd and redo-tree access for the
		// owner-field group, at filetype level.
		long ftId = Helper.getFiletypeId(FTAttachment.class);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.INSERT, SrvApiConsts.Groups.Owners);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE, issueOwner);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ND, issueOwner);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.REDO_TREE, issueOwner);
		
		// A separate field-level update entry is added for the attachment data column.
		long attachmentFieldId = Helper.getFieldId(FTAttachment.class, TAttachment.attachment_data.getName());
		DPPHelper.createRootIACL(attachmentFieldId, AccessType.UPDATE, issueOwner);
	}
	// Every deactivateIACL call searches under ROOT; deactivateIACL sets its filetype to FTIACL by
	// itself anyway.
	deactivator.setParentId(ReservedKeys.ROOT.getKey());
	deactivator.setFiletype(FTIACL.class);
	deactivator.deactivateIACL(Helper.getFiletypeId(FTTopic.class), SrvApiConsts.Groups.ForumParticipants, com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ND);
	deactivator.deactivateIACL(Helper.getFieldId(FTFile.class, TFile.secret_level.getName()), SrvApiConsts.Groups.MIB, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE);
	{
		// Workflow columns on which IssueCreators lose update access, one access entry per column.
		final TableDef.FieldDef[] issueCreatorFields = new TableDef.FieldDef[]{
				TFile.state
				, TFileWorkflow.workflow_def_id
				, TFileWorkflow.result_id
				, TFileWorkflow.due_datetime
				, TFileWorkflow.start_datetime
				, TFileWorkflow.assignee_id
				, TFileWorkflow.assignee_group_id
				, TFileWorkflow.follow_up_id
				, TFileWorkflow.follow_up_group_id
				, TFileWorkflow.default_issue_subtype_id
				, TFileWorkflow.issue_subtype_id
				, TFileWorkflow.activity_command
				, TFileWorkflow.severity
				, TFileWorkflow.actor_state};
		final IFiletype fileType = Helper.getFiletype(FTFile.class);
		for(TableDef.FieldDef fdef: issueCreatorFields){
			// queryField can return null for a column the FTFile filetype lacks, and such columns
			// are skipped without a lookup.
			final IField f = fileType.queryField(fdef.getName());
			if(null != f){
				deactivator.deactivateIACL(f.getId(), SrvApiConsts.Groups.IssueCreators, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE);
			}
		}
	}
	{
		// Comments: Owners and Assignees get insert access, set-nd moves from
		// DiscussionParticipants to DiscussionModerators, and the owner-field group gets redo-tree
		// access.
		final long ftId = Helper.getFiletypeId(FTComment.class);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.INSERT, SrvApiConsts.Groups.Owners);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.INSERT, SrvApiConsts.Groups.Assignees);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ND, SrvApiConsts.Groups.DiscussionModerators);
		deactivator.deactivateIACL(ftId, SrvApiConsts.Groups.DiscussionParticipants, com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ND);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.REDO_TREE, issueOwner);
	}
	// Like issueOwner, this group's id is a field id, here the follow-up column; requirements and
	// issues both use it.
	final SrvApiConsts.Group followUpGroup = new SrvApiConsts.Group(Helper.getFieldId(FTFile.class, TFileWorkflow.follow_up_id.getName()), null);
	{
		final long ftId = Helper.getFiletypeId(FTRequirement.class);
		if(true){
			// A third field-based group, keyed by the assignee column, gets update access on
			// requirements.
			final SrvApiConsts.Group group = new SrvApiConsts.Group(Helper.getFieldId(FTFile.class, TFileWorkflow.assignee_id.getName()), null);
			DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE, group);
		}
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE, issueOwner);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE, followUpGroup);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ND, issueOwner);
		// WorkflowManagers receive the full modifier set of entries on requirements through
		// createModifierIACLs.
		DPPHelper.createModifierIACLs(ftId, Groups.WorkflowManagers);
	}
	{
		// Issues: WorkflowManagers get insert and redo-tree access, the follow-up group gets
		// update access, and four existing grants are deactivated.
		final long ftId = Helper.getFiletypeId(FTIssue.class);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.INSERT, SrvApiConsts.Groups.WorkflowManagers);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.REDO_TREE, SrvApiConsts.Groups.WorkflowManagers);
		DPPHelper.createRootIACL(ftId, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE, followUpGroup);
		
		deactivator.deactivateIACL(ftId, SrvApiConsts.Groups.TeamMembers, com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE);
		deactivator.deactivateIACL(ftId, SrvApiConsts.Groups.DiscussionModerators, com.beldevex.server.srvapi.ac.Consts.AccessType.REDO_TREE);
		deactivator.deactivateIACL(ftId, SrvApiConsts.Groups.IssueCreators, com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ND);
		deactivator.deactivateIACL(ftId, SrvApiConsts.Groups.IssueCreators, com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ORDNO);
	}
	// Records a move of the Administrators READ ALLOW entry for every filetype from
	// SYSTEM_PERMISSION to SYSTEM_DATA. The entry is found by resource, principal, access type
	// ordinal and grant type ordinal.
	gen.createFile(ReservedKeys.ROOT.getKey()
			, FTMove.class, FTMove.recordId
			, Helper.getFileId(gen, ReservedKeys.SYSTEM_PERMISSION.getKey(), FTIACL.class, 
					  TIACL.resource_id, ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey()
					, TIACL.principal_id, SrvApiConsts.Groups.Administrators.id
					, TIACL.access_type, com.beldevex.server.srvapi.ac.Consts.AccessType.READ.ordinal()
					, TIACL.grant_type, com.beldevex.server.srvapi.ac.Consts.GrantType.ALLOW.ordinal())
			, FTMove.newParentId, ReservedKeys.SYSTEM_DATA.getKey()
			, FTMove.oldParentId, ReservedKeys.SYSTEM_PERMISSION.getKey());
	// Same move for the Administrators READ ALLOW entry whose resource is the every-field key.
	gen.createFile(ReservedKeys.ROOT.getKey()
			, FTMove.class, FTMove.recordId
			, Helper.getFileId(gen, ReservedKeys.SYSTEM_PERMISSION.getKey(), FTIACL.class, 
					  TIACL.resource_id, ReservedKeys.EVERY_FIELD.getKey()
					, TIACL.principal_id, SrvApiConsts.Groups.Administrators.id
					, TIACL.access_type, com.beldevex.server.srvapi.ac.Consts.AccessType.READ.ordinal()
					, TIACL.grant_type, com.beldevex.server.srvapi.ac.Consts.GrantType.ALLOW.ordinal())
			, FTMove.newParentId, ReservedKeys.SYSTEM_DATA.getKey()
			, FTMove.oldParentId, ReservedKeys.SYSTEM_PERMISSION.getKey());
		// Each call finds one membership file by group id and member id under the given parent and
		// deactivates it; the parents differ, so the search location must match where the
		// membership was stored.
		deactivator.deactivate(ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class, 
				TGroupMembership.group_id, SrvApiConsts.Groups.AttachmentManagers.id, TGroupMembership.member_id, SrvApiConsts.Groups.Owners.id);
		deactivator.deactivate(ReservedKeys.PROJECT_ROOT.getKey(), FTGroupMembership.class, 
				TGroupMembership.group_id, SrvApiConsts.Groups.ProjectReaders.id, TGroupMembership.member_id, SrvApiConsts.Groups.RegisteredUsers.id);
		deactivator.deactivate(ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class, 
				TGroupMembership.group_id, SrvApiConsts.Groups.IssueCreators.id, TGroupMembership.member_id, SrvApiConsts.Groups.TeamMembers.id);
		// ConnectedUsers must exist before the update below points an access entry at its id.
		PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.Groups.ConnectedUsers);
		// The READ ALLOW entry on ContextTeamMembers is found by its current principal,
		// TeamMembers, and then rewritten to use ConnectedUsers instead.
		gen.updateFile(Helper.getFileId(gen, ReservedKeys.ROOT.getKey(), FTIACL.class, 
				  TIACL.resource_id, Helper.getFiletypeId(ContextTeamMembers.class)
				, TIACL.principal_id, SrvApiConsts.Groups.TeamMembers.id
				, TIACL.access_type, com.beldevex.server.srvapi.ac.Consts.AccessType.READ.ordinal()
				, TIACL.grant_type, com.beldevex.server.srvapi.ac.Consts.GrantType.ALLOW.ordinal())
			, TIACL.principal_id, SrvApiConsts.Groups.ConnectedUsers.id);
//**************************   reload fileTypes ***********************************************
		PrepareRoot.unloadFiletypeHeaders();
		// The three flat view definitions are created after the filetype headers are unloaded;
		// each is named and keyed by its definition class name.
		gen.createFile(ReservedKeys.SYSTEM_DATA.getKey()
				, FTFlatViewDef.class, TFile.name, "FVD My Tasks", TFileKey.key, FVDMyTasks.class.getName());
		gen.createFile(ReservedKeys.SYSTEM_DATA.getKey()
				, FTFlatViewDef.class, TFile.name, "FVD Project Overview", TFileKey.key, FVDProjectOverview.class.getName());
		gen.createFile(ReservedKeys.SYSTEM_DATA.getKey()
				, FTFlatViewDef.class, TFile.name, "FVD Index", TFileKey.key, FVDIndex.class.getName());
		// This call passes column names as strings via getName, and gives the new issue result the
		// reserved RES_DUPLICATE id.
		gen.createFile(ReservedKeys.SYSTEM_DATA.getKey()
				, FTIssueResult.class, TFile.id.getName(), ReservedKeys.RES_DUPLICATE.getKey(), TFile.name.getName(), "Duplicate", TFileKey.key.getName(), "Duplicate");
		{
			// Workflow columns removed from the FTFile filetype by name; default_issue_subtype_id
			// comes back below in a separate table.
			final TableDef.FieldDef[] fieldsDef = new TableDef.FieldDef[]{
					TFileWorkflow.workflow_def_id
					, TFileWorkflow.assignee_group_id
					, TFileWorkflow.follow_up_group_id
					, TFileWorkflow.activity_key
					, TFileWorkflow.activity_hint
					, TFileWorkflow.activity_description
					, TFileWorkflow.activity_data
					, TFileWorkflow.activity_command
					, TFileWorkflow.default_issue_subtype_id
				};
			final IFiletype fileTypeForDrop = Helper.getFiletype(FTFile.class);
			for(TableDef.FieldDef fdef: fieldsDef){
				Helper.dropField(fileTypeForDrop, fdef.getName());
			}
			
			// The new workflow-defaults table is created as an FTTableDef file under the FTFile
			// filetype, named after TFileWorkflowDefaults.
			long wfDefaultsTableId = Helper.createFile(Helper.getFiletypeId(FTFile.class), FTTableDef.class, 
				new NamedVar(TFile.name.getName(), TFileWorkflowDefaults.class.getName()));
				
			//default_issue_subtype
			{
				// The default subtype column is re-added as a filetype reference that points at
				// FTIssueSubtype. WorkflowReaders and WorkflowManagers are passed as its two
				// groups.
				final Filetype.Field.FileTypeRef f = new Filetype.Field.FileTypeRef();
				f.setName(TFileWorkflowDefaults.default_issue_subtype_id.getName());
				f.setFileTypeId(Helper.getFiletypeId(FTIssueSubtype.class));
				PrepareRoot.addField(wfDefaultsTableId, f
					, ReservedKeys.ROOT.getKey()
					, SrvApiConsts.Groups.WorkflowReaders
					, SrvApiConsts.Groups.WorkflowManagers);
			}
		}
		{
			// MyTasks loses five workflow-related fields and then gains is_active in its table,
			// which is looked up the same way as before.
			final IName[] mtFieldsToDrop = new IName[]{
					  MyTasks.f_workflow_def_id
					, MyTasks.f_activity_key
					, MyTasks.f_activity_hint
					, MyTasks.f_i_was_assignee
					, MyTasks.f_i_was_responsible
				};
			final IFiletype fileType = Helper.getFiletype(MyTasks.class);
			for(IName fdef: mtFieldsToDrop){
				Helper.dropField(fileType, fdef.getName());
			}
			PrepareRoot.addField(((IFiletype.ITable)fileType.getTables().get(MyTasks.Table.class.getName())).getId(), MyTasks.f_is_active, ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Users, null);
		}
		// The UserConnections source passes null for both groups and an empty column array, so all
		// its columns come from the five filetype fields.
		DPPHelper.createCustomDS(UserConnections.class, null, 
				UserConnections.Table.class,null, new FieldDef[0], new IField[]{UserConnections.f_parent_id ,UserConnections.f_connection_filetype,UserConnections.f_connection_name, UserConnections.f_access_level, UserConnections.f_path});

		addFlag(gen, ReservedKeys.FILETYPE_PROJECT_ROOT.getKey(), 32L);
		addFlag(gen, meta.getFiletype(FTUserMembership.class).getId(), 65536L);
		addFlag(gen, meta.getFiletype(FTUserToProject.class).getId(), 65536L);
	}
	/**
	 * Builds a write-denied system datetime field that carries only the column name; the caller
	 * adds it to a custom data source field list.
	 */
	private ISystemDatetime cdDatetimeField(TableDef.FieldDef fdef) {
		SystemDatetime res = new Filetype.Field.SystemDatetime();
		res.setIsWriteDenied(true);
		res.setName(fdef.getName());
		return res;
	}
	// Looks up existing files by field values and deactivates them
	public static class Deactivator {
		/**
		 * Shared IGeneral used for both the lookup and the deactivation of each file.
		 */
		private IGeneral m_gen;
		/**
		 * Parent and filetype used by deactivateByFields; they stay 0 and null until their setters
		 * are called.
		 */
		private long m_parentId;
		private Class m_ftCls;
		public Deactivator(IGeneral gen) {
			super();
			m_gen = gen;
		}
		/**
		 * Finds the single file under parentId whose fields match the name and value pairs, then
		 * deactivates it. It returns this so calls can be chained.
		 */
		public Deactivator deactivate(long parentId, Class ftCls, Object... fields){
			Long fileId = Helper.getFileId(m_gen, parentId, ftCls, fields);
			DPPHelper.deactivateFile(m_gen, fileId);
			return this;
		}
		public void setParentId(long parentId) {
			m_parentId = parentId;
		}
		public void setFiletype(Class ftCls) {
			m_ftCls = ftCls;
		}
		/**
		 * Relies on the stored parent id and filetype, so setParentId and setFiletype must run
		 * before it.
		 */
		Deactivator deactivateByFields(Object... fields) {
			return deactivate(m_parentId, m_ftCls, fields);
		}
		/**
		 * Matches an access entry by resource id, principal id and access type ordinal only; the
		 * grant type is not part of the search.
		 */
		public Deactivator deactivateIACL(long rsId, SrvApiConsts.Group grp, AccessType acc){
			setFiletype(FTIACL.class);
			return deactivateByFields(TIACL.resource_id, rsId, TIACL.principal_id, grp.id, TIACL.access_type, acc.ordinal());
		}
		/**
		 * Deactivates five entries for the same resource and group, one per modifying access type,
		 * in the order shown.
		 */
		Deactivator deactivateModifierIACLs(long rsId, SrvApiConsts.Group grp) {
			deactivateIACL(rsId, grp, AccessType.INSERT);
			deactivateIACL(rsId, grp, AccessType.UPDATE);
			deactivateIACL(rsId, grp, AccessType.SET_ND);
			deactivateIACL(rsId, grp, AccessType.SET_ORDNO);
			deactivateIACL(rsId, grp, AccessType.REDO_TREE);
			return this;
		}
	}
	// Sets the given flag bits on a filetype
	static void addFlag(IGeneral gen, long ftId, long flag) {
		// Delegates to changeFlag with 0 as the third argument and the requested bits as the
		// fourth.
		DPPHelper.changeFlag(gen, ftId, 0, flag);
	}
}
