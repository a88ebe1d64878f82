/*
 * Reorganises permission groups in stored data by moving access-control (IACL) entries off retired
 * groups, rewriting or deactivating group-membership rows, and then deactivating the retired group
 * records. run executes a fixed sequence of helper calls. Each helper gets IGeneral from ApiStack
 * and either queries IACL rows under the root key or membership rows under the system-data key,
 * then updates principal, group or member ids in place. Order matters, because several steps look
 * up rows that an earlier step produced. One Deactivator is shared by all steps and is
 * reconfigured for IACL rows near the end.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import static com.beldevex.server.srvapi.SrvApiConsts.Groups.*;
import static com.beldevex.utils.ApiAlgs.assertEquals;

import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTDocumentation;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTPackage;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTWiki;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_001_01.Deactivator;
import com.beldevex.server.plugins.kernel.tables.TAttachment;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Group;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Data preparation procedure whose whole effect happens in run, which rewrites IACL and
 * group-membership rows through IGeneral.
 */
public class Upg_Groups extends DataPreparationProcedure {

	/**
	 * Registers the procedure under its fully qualified class name.
	 */
	public Upg_Groups() {
		super(Upg_Groups.class.getName());
	}

	/**
	 * Within each section, grants and memberships are moved before the group's record is
	 * deactivated, so the group's rights are re-homed while its rows can still be found by its id.
	 */
	public void run() throws Exception {
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		Deactivator d = new Deactivator(gen);

		// Analysts
		moveCtrlIACL(Analysts, Manager, FTRequirement.class);
		// Requirement control rights have already moved from Analysts to Manager, so the Analysts
		// memberships can be dropped.
		deactivateGM(d, Analysts, Analyst);
		deactivateGM(d, Analysts, ProjectManagers);

		// Documentation Writers
		// Analyst
		deactivateGM(d, DocumentationWriters, Analysts);
		// Both Analyst group records are deactivated only after every membership involving them
		// has been dropped.
		DPPHelper.deactivateFile(gen, Groups.Analyst.id);
		DPPHelper.deactivateFile(gen, Groups.Analysts.id);
		// The five control entries on the documentation filetype pass from DocumentationWriters to
		// DocumentationWriter. Manager and ExecutorEx then get their own modifier entries.
		moveModifierIACLs(FTDocumentation.class
			, DocumentationWriters, DocumentationWriter, Manager, ExecutorEx);

		moveModifierIACLs(FTWiki.class
				, DocumentationWriters, DocumentationWriter, Manager, ExecutorEx);
		

		// Folder Creators
		moveModifierIACLs(FTFolder.class
			, FolderCreators, DocumentationWriter, Manager, ExecutorEx);
		moveModifierIACLs(FTPackage.class
			, FolderCreators, DocumentationWriter, Manager, ExecutorEx);

		deactivateGM(d, DocumentationWriters, ProjectManagers);
		deactivateGM(d, DocumentationWriters, ExecutorEx);
		deactivateGM(d, FolderCreators, DocumentationWriters);

		deactivateGM(d, TeamMembers, DocumentationWriters);

		gen.updateFile(
				Helper.getFileId(gen
						, ReservedKeys.SYSTEM_DATA.getKey()
						, FTGroupMembership.class
						, TGroupMembership.group_id
						, DocumentationWriters.id
						, TGroupMembership.member_id
						, DocumentationWriter.id
					)
				, TGroupMembership.group_id, TeamMembers.id
			);

		// Documentation Writers
		// Folder Creators
		DPPHelper.deactivateFile(gen, Groups.DocumentationWriters.id);
		DPPHelper.deactivateFile(gen, Groups.FolderCreators.id);

		// Attachment Managers
		moveModifierIACLs(FTAttachment.class
			, AttachmentManagers, DocumentationWriter, WorkflowManagers);

		// Handles the attachment data field separately from the filetype: the field's UPDATE grant
		// moves from AttachmentManagers to DocumentationWriter, and WorkflowManagers gets a copy.
		moveIACL(
			Helper.getFieldId(FTAttachment.class, TAttachment.attachment_data.getName())
			, Consts.AccessType.UPDATE
			, AttachmentManagers, DocumentationWriter, WorkflowManagers
		);

		deactivateGM(d, AttachmentManagers, DocumentationWriters);
		deactivateGM(d, AttachmentManagers, WorkflowManagers);
		DPPHelper.deactivateFile(gen, Groups.AttachmentManagers.id);

		// Team Leaders
		deactivateGM(d, TeamLeaders, ProjectManagers);

		// Workflow Managers
		deactivateGM(d, WorkflowManagers, TeamLeaders);
		DPPHelper.deactivateFile(gen, Groups.TeamLeaders.id);

		// Project Managers
		moveAllIACLs(ProjectManagers, Manager);

		// changeGMGroup(from, to, member) moves the row (from contains member) into group to. Here
		// (ProjectManagers contains Manager) becomes (WorkflowManagers contains Manager).
		changeGMGroup(ProjectManagers, WorkflowManagers, Manager);
		DPPHelper.deactivateFile(gen, Groups.ProjectManagers.id);

		// Users and ResponsiblePersons are still found by the ProjectManagers group id and are
		// re-parented under Manager.
		changeGMGroup(ProjectManagers, Manager, Users);
		changeGMGroup(ProjectManagers, Manager, ResponsiblePersons);

		// Timesheet Readers
		dropGroupAndMoveIACLs(d, TimesheetReaders, Manager, ProjectManagers);

		// Workflow Readers
		dropGroupAndMoveIACLs(d, WorkflowReaders, TeamMembers, TimesheetReaders);
		// WorkflowReaders also held TeamMembers as a member, which the call above does not remove,
		// so it is deactivated here.
		deactivateGM(d, WorkflowReaders, TeamMembers);

		// Forum Participant
		deactivateGM(d, ForumParticipants, ForumParticipant);
		DPPHelper.deactivateFile(gen, Groups.ForumParticipant.id);

		// Client
		moveAllIACLs(Client, Customer);

		// Issue Creator
		moveAllIACLs(IssueCreators, Client);
		// The row (IssueCreators contains TeamMembers) becomes (Customer contains TeamMembers).
		changeGMGroup(IssueCreators, TeamMembers, Customer);

		deactivateGM(d, ForumParticipants, IssueCreators);
		DPPHelper.deactivateFile(gen, Groups.IssueCreators.id);

		// Discussion Moderators
		moveAllIACLs(DiscussionModerators, Moderator, Manager);

		changeGMGroup(
			DiscussionModerators, TeamMembers, Moderator
		);

		deactivateGM(d, ForumParticipants, DiscussionModerators);
		deactivateGM(d, DiscussionModerators, ProjectManagers);
		DPPHelper.deactivateFile(gen, Groups.DiscussionModerators.id);

		// Forum and Discussion Participants
		moveAllIACLs(ForumParticipants, TeamMembers);
		moveAllIACLs(
			DiscussionParticipants, TeamMembers
		);

		// The row (ForumParticipants contains ProjectReaders) becomes (TeamMembers contains
		// ProjectReaders).
		changeGMGroup(
			ForumParticipants, ProjectReaders, TeamMembers
		);

		deactivateGM(d, ProjectReaders, DiscussionParticipants);
		deactivateGM(d, DiscussionParticipants, ForumParticipants);
		DPPHelper.deactivateFile(gen, Groups.ForumParticipants.id);
		DPPHelper.deactivateFile(gen, Groups.DiscussionParticipants.id);

		// Script Readers
		dropGroupAndMoveIACLs(d, ScriptReaders, Manager, ProjectManagers);

		// MIB
		dropGroupAndMoveIACLs(d, MIB, Manager, ProjectManagers);

		// Generic Field Readers
		moveAllIACLs(GenericFieldReaders, Everyone);
		DPPHelper.deactivateFile((IGeneral)ApiStack.getInterface(IGeneral.class), Groups.GenericFieldReaders.id);
		deactivateGM(d, GenericFieldReaders, Everyone);

		// Milestone Managers
		dropGroupAndMoveIACLs(d, MilestoneManagers, WorkflowManagers, WorkflowManagers);
		deactivateGM(d, MilestoneManagers, ProjectManagers);

		changeGMMember(ProjectManagers, Manager, Client);
		changeGMGroup(Client, Customer, Manager);
		changeGMMember(Customer, Client, TeamMembers);
		changeGMGroupMember(Customer, Client, Client, Customer);

		// The principals here are Group objects built from field ids with empty names. They remove
		// UPDATE on the workflow actor_state field for the assignee_id and follow_up_id
		// principals.
		final long actStateId = Helper.getFiletype(FTFile.class).getField(TFileWorkflow.actor_state.getName()).getId();
		d.setParentId(ReservedKeys.ROOT.getKey());
		d.setFiletype(FTIACL.class);
		d.deactivateIACL(actStateId, new Group(Helper.getFiletype(FTFile.class).getField(TFileWorkflow.assignee_id.getName()).getId(), ""), Consts.AccessType.UPDATE);
		d.deactivateIACL(actStateId, new Group(Helper.getFiletype(FTFile.class).getField(TFileWorkflow.follow_up_id.getName()).getId(), ""), Consts.AccessType.UPDATE);
		
		changeIACLPrincipal(Helper.getFiletypeId(ContextTeamMembers.class), Consts.AccessType.READ, ConnectedUsers, TeamMembers);
		changeIACLPrincipal(Helper.getFiletypeId(UserList.class), Consts.AccessType.READ, RegisteredUsers, Manager);
		// Every READ entry held by TeamMembers, on any resource, is reassigned to ProjectReaders.
		changeIACLPrincipal(Consts.AccessType.READ, TeamMembers, ProjectReaders);
		
		// Removes UPDATE on the user email field for the principal formed from the file owner
		// field id.
		d.deactivateIACL(Helper.getFieldId(FTUser.class, TUser.email.getName()), new Group(Helper.getFieldId(FTFile.class, TFile.owner.getName()), ""), Consts.AccessType.UPDATE);

		d.deactivateIACL(Helper.getFiletypeId(FTWorkflowPackage.class), RegisteredUsers, Consts.AccessType.READ);


	}

	/**
	 * Queries all IACL rows under the root key whose principal is from and whose access type is
	 * READ, then rewrites each row's principal to to. Nothing changes when no row matches.
	 */
	private void changeIACLPrincipal(Consts.AccessType acc, Group from, Group to) {
		final CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(ReservedKeys.ROOT.getKey());
		req.setTarget(FTIACL.class.getName());
		req.getColumns().add(TFile.id.getName());
		req.getWhere().put(TIACL.principal_id.getName(), from.id);
		req.getWhere().put(TIACL.access_type.getName(), Consts.AccessType.READ.ordinal());
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		for (Object objId : gen.view(req).values()) {
			gen.updateFile( ((Long)objId).longValue(), TIACL.principal_id, to.id);
		}
		
	}

	/**
	 * Targets the single entry matching resource, principal and access type, and does nothing when
	 * no such entry exists.
	 */
	private void changeIACLPrincipal(final long rsId, Consts.AccessType acc, Group from, Group to) {
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		Long id = Helper.getFileId(gen, ReservedKeys.ROOT.getKey(), FTIACL.class
				, TIACL.resource_id, rsId, TIACL.principal_id, from.id, TIACL.access_type, acc.ordinal()
			);
		if (null != id) {
			gen.updateFile(id, TIACL.principal_id, to.id);
		}
	}

	/**
	 * Rewrites both ends of one membership row at once, so a membership can be turned around or
	 * moved in a single update.
	 */
	private void changeGMGroupMember(Group grpFrom, Group memFrom, Group grpTo, Group memTo) {
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		gen.updateFile(
				Helper.getFileId(gen, ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class
					, TGroupMembership.group_id, grpFrom.id, TGroupMembership.member_id, memFrom.id
				), TGroupMembership.group_id, grpTo.id, TGroupMembership.member_id, memTo.id
			);		
	}

	/**
	 * Combines three steps in order: move every ACL entry of from to to, drop the membership (from
	 * contains member), then deactivate from's record.
	 */
	private void dropGroupAndMoveIACLs(
		Deactivator d
		, Group from, Group to, Group member
	) {
		moveAllIACLs(from, to);
		deactivateGM(d, from, member);
		DPPHelper.deactivateFile((IGeneral)ApiStack.getInterface(IGeneral.class), from.id);
	}

	/**
	 * Does a linear scan for the element whose ordinal equals ordno and returns null when there is
	 * none. For example, ordno 2 over AccessType.values() gives the third constant.
	 */
	public static Enum enumByOrdno(Object[] objs, int ordno) {
		for (Object o: objs) {
			Enum ee = (Enum) o; 
			if (ee.ordinal() == ordno) {
				return ee;
			}
		}
		return null;
	}
	

	/**
	 * Only ALLOW rows are copied to every group after the first. For example, with to =
	 * {Moderator, Manager}, Manager gets a new root entry for each ALLOW row. All of from's rows,
	 * whatever their grant type, are then reassigned to to[0].
	 */
	private void moveAllIACLs(Group from, Group ... to){
		if (to.length>1) {
			final CollectionViewRequest req = new CollectionViewRequest();
			req.setParentId(ReservedKeys.ROOT.getKey());
			req.setTarget(FTIACL.class.getName());
			req.getColumns().add(TIACL.resource_id.getName());
			req.getColumns().add(TIACL.access_type.getName());
			req.getWhere().put(TIACL.principal_id.getName(), from.id);
			req.getWhere().put(TIACL.grant_type.getName(), Consts.GrantType.ALLOW.ordinal());
			IGeneral gen = ApiStack.getInterface(IGeneral.class);
			LongListResponse resp = gen.view(req);
			for (int i=0;i<resp.getRowsNumber();i++)
				for (int j=1;j<to.length;j++ ) {
					DPPHelper.createRootIACL(
							(Long)resp.getCell(i, TIACL.resource_id) 
							, (Consts.AccessType) enumByOrdno(Consts.AccessType.values(), (Integer) resp.getCell(i, TIACL.access_type))
							, to[j]
						);
				}
		}
		// Java prefers the fixed-arity overload, so this call goes to moveAllIACLs(Group, Group)
		// and does not recurse.
		moveAllIACLs(from, to[0]);
		
	}
	
	
	/**
	 * Keeps the row's group and replaces the member: (group contains from) becomes (group contains
	 * to).
	 */
	private void changeGMMember(final Group from, final Group to, final Group group)
	{
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		gen.updateFile(
				Helper.getFileId(gen, ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class
					, TGroupMembership.group_id, group.id, TGroupMembership.member_id, from.id
				), TGroupMembership.member_id, to.id
			);
	}

	/**
	 * Keeps the member and moves the row to another group: (from contains member) becomes (to
	 * contains member).
	 */
	private void changeGMGroup(final Group from, final Group to, final Group member)
	{
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		gen.updateFile(
				Helper.getFileId(gen, ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class
					, TGroupMembership.group_id, from.id, TGroupMembership.member_id, member.id
				), TGroupMembership.group_id, to.id
			);
	}

	/**
	 * Every entry held by from changes principal, whatever its resource, access type or grant
	 * type.
	 */
	private void moveAllIACLs(final Group from, final Group to) {
		IGeneral gen = ApiStack.getInterface(IGeneral.class);

		Long[] ids = getPrincipalIACLIds(from);
		for (long id: ids) {
			gen.updateFile(id, TIACL.principal_id, to.id);
		}
	}

	/**
	 * Returns the ids of all IACL rows under the root key whose principal is from. The array is
	 * empty when there are none.
	 */
	private Long[] getPrincipalIACLIds(Group from) {
		final CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(ReservedKeys.ROOT.getKey());
		req.setTarget(FTIACL.class.getName());
		req.getColumns().add(TIACL.id.getName());
		req.getWhere().put(TIACL.principal_id.getName(), from.id);
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		LongListResponse resp = gen.view(req);
		return resp.values().toArray(new Long[resp.values().size()]);
	}

	/**
	 * The matching entry must exist, because the Long lookup result is unboxed into long. Each
	 * group in copies gets a new root entry with the same resource and access type.
	 */
	private void moveIACL(Long rsId, Consts.AccessType accType, Group from, Group to, Group ... copies) {
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		long id = Helper.getFileId(gen, ReservedKeys.ROOT.getKey(), FTIACL.class, TIACL.resource_id, rsId, TIACL.principal_id, from.id, TIACL.access_type, accType.ordinal());
		gen.updateFile(id, TIACL.principal_id, to.id);

		for (Group copy: copies) {
			DPPHelper.createRootIACL(rsId, accType, copy);
		}

	}


	/**
	 * Control entries are moved first. Each copy group then gets modifier entries on the filetype
	 * through DPPHelper.
	 */
	private void moveModifierIACLs(
		Class ftCls
		, Group from, Group to
		, Group ... copies
	) {
		moveCtrlIACL(from, to, ftCls);

		Long ftId = Helper.getFiletypeId(ftCls);

		for (Group copy: copies) {
			DPPHelper.createModifierIACLs(ftId, copy);
		}
	}

	/**
	 * Requires from to hold exactly five entries on the filetype, covering INSERT, UPDATE,
	 * REDO_TREE, SET_ND and SET_ORDNO. Only after both assertEquals checks are the entries
	 * reassigned to grp_to.
	 */
	private void moveCtrlIACL(Group grp_from, Group grp_to, Class ftCls) {
		Long rsId = Helper.getFiletypeId(ftCls);

		final CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(ReservedKeys.ROOT.getKey());
		req.setTarget(FTIACL.class.getName());
		req.getColumns().add(TIACL.id.getName());
		req.getColumns().add(TIACL.access_type.getName());
		req.getWhere().put(TIACL.principal_id.getName(), grp_from.id);
		req.getWhere().put(TIACL.resource_id.getName(), rsId);
		Set<Integer> set = new HashSet<>();
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		LongListResponse resp = gen.view(req);
		assertEquals( 5, resp.getRowsNumber());
		for (int i=0; i<resp.getRowsNumber(); i++) {
			set.add((Integer) resp.getCell(i, TIACL.access_type));
		}
		assertEquals(set, new HashSet<>(Arrays.asList(
			new Integer[] {
					Consts.AccessType.INSERT.ordinal(), Consts.AccessType.UPDATE.ordinal()
					, Consts.AccessType.REDO_TREE.ordinal()
					, Consts.AccessType.SET_ND.ordinal(), Consts.AccessType.SET_ORDNO.ordinal()
			}
		)));
		for (int i=0; i<resp.getRowsNumber(); i++) {
			gen.updateFile((Long) resp.getCell(i, TFile.id), TIACL.principal_id, grp_to.id);
		}
	}

	/**
	 * Deactivates the system-data membership row where grp contains mem.
	 */
	private void deactivateGM(Deactivator d, Group grp, Group mem) {
		d.deactivate(
			ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class, TGroupMembership.group_id
			, grp.id, TGroupMembership.member_id, mem.id
		);
	}

}
