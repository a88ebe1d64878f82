/*
 * Queues SetFieldRefId commands that point reference fields of several kernel filetype tables at
 * their target filetype. run first invalidates the GROUND node in the tree cache. It then handles
 * each filetype in turn: it resolves the table id, and for each field it either names a reserved
 * filetype key or copies the target from FTFile's field of the same name through
 * copyRefFromFTFile. Every change ends in setFieldRefId, which stores one FTCommand file per
 * field. The IFileApi.IGeneral handle fetched once in run is passed to both helpers.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.BLOBHistory;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.FileSection;
import com.beldevex.server.plugins.kernel.cd.Index;
import com.beldevex.server.plugins.kernel.cd.MilestoneFiles;
import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.cd.RecentlyChangedDocsByUser;
import com.beldevex.server.plugins.kernel.cd.UserConnections;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.filesystem.Command;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TCommand;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

public class Upgrade_003_04 extends DataPreparationProcedure {
	public Upgrade_003_04() {
		super(Upgrade_003_04.class.getName());
	}

	@Override
	public void run() throws Exception {

		
		ITreeCache tc = (ITreeCache) ApiStack.getInterface(ITreeCache.class);
		// This runs before any filetype lookup, so the meta calls below happen after the GROUND
		// node has been dropped from the tree cache.
		tc.invalidateNode(SrvApiConsts.ReservedKeys.GROUND.getKey());
		
		IFileApi.IMeta meta =(IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		// ft and tabId are reused for every filetype below, and each block must reassign both
		// before its setFieldRefId calls.
		IFiletype ft;
		long tabId;
		
		ft = meta.getFiletype(ContextTeamMembers.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(ContextTeamMembers.Table.class.getName()) ).getId();
		// The project, user and group ids map to the FILE, USER and GROUP reserved filetypes
		// respectively.
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(ContextTeamMembers.f_project_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(ContextTeamMembers.f_user_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(ContextTeamMembers.f_group_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_GROUP.getKey());

		
		ft = meta.getFiletype(MyProjects.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(MyProjects.Table.class.getName()) ).getId();
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(MyProjects.f_project_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());
		// f_user_to_project_id is pointed at FILETYPE_FILE, the same target as the project id.
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(MyProjects.f_user_to_project_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(MyProjects.f_group_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_GROUP.getKey());
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(MyProjects.f_project_file_type_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILETYPE.getKey());
		

		ft = meta.getFiletype(Index.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(Index.Table.class.getName()) ).getId();
		// Index fields are looked up by TFile column names for parent_id, owner, creator and
		// modifier, so those names must exist on the Index filetype.
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(TFile.parent_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(Index.f_filetype_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILETYPE.getKey());		
		
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(TFile.owner.getName()), SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());		
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(TFile.creator.getName()), SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());		
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(TFile.modifier.getName()), SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());		
		
		ft = meta.getFiletype(ProjectOverview.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(ProjectOverview.Table.class.getName()) ).getId();
		// These seven fields take their target filetype from FTFile's fields of the same names
		// rather than from a reserved key. In FTFile each one must be a file-type reference, or
		// the assertion in copyRefFromFTFile stops the run.
		copyRefFromFTFile(gen, ft, tabId, new TableDef.FieldDef[]{ TFile.owner, TFile.creator, TFile.modifier, TFileWorkflow.result_id, TFileWorkflow.assignee_id, TFileWorkflow.follow_up_id , TFileWorkflow.issue_subtype_id});
		
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(TFile.parent_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		// Only the filetype id column needs an explicit FILETYPE_FILETYPE target here; parent_id
		// points at FILETYPE_FILE.
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(ProjectOverview.f_filetype_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILETYPE.getKey());		
		
		
		ft = meta.getFiletype(UserConnections.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(UserConnections.Table.class.getName()) ).getId();
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(UserConnections.f_parent_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		
		ft = meta.getFiletype(BLOBHistory.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(BLOBHistory.Table.class.getName()) ).getId();
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(BLOBHistory.f_creator.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		
		ft = meta.getFiletype(RecentlyChangedDocsByUser.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(RecentlyChangedDocsByUser.Table.class.getName()) ).getId();
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(RecentlyChangedDocsByUser.f_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		
		
		ft = meta.getFiletype(MyTasks.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(MyTasks.Table.class.getName()) ).getId();
		// MyTasks passes its own IName constants. Only their names are used, so each must also
		// name a reference field in FTFile.
		copyRefFromFTFile(gen, ft, tabId, new IName[]{MyTasks.f_owner, MyTasks.f_creator, MyTasks.f_modifier, MyTasks.f_assignee_id,  MyTasks.f_follow_up_id, MyTasks.f_issue_subtype_id});

		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(MyTasks.f_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(MyTasks.f_type_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		
		
		ft = meta.getFiletype(MilestoneFiles.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(MilestoneFiles.Table.class.getName()) ).getId();
		// MilestoneFiles copies the same seven FTFile references as ProjectOverview.
		copyRefFromFTFile(gen, ft, tabId, new TableDef.FieldDef[]{ TFile.owner, TFile.creator, TFile.modifier, TFileWorkflow.result_id, TFileWorkflow.assignee_id, TFileWorkflow.follow_up_id , TFileWorkflow.issue_subtype_id});
		
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(TFile.parent_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		// The filetype id field is found through ProjectOverview.f_filetype_id's name, so
		// MilestoneFiles must have a field with that name.
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(ProjectOverview.f_filetype_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILETYPE.getKey());		

		
		ft = meta.getFiletype(FileSection.class);
		tabId = ((IFiletype.ITable)ft.getTables().get(FileSection.Table.class.getName()) ).getId();
		setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(FileSection.f_project_id.getName()), SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());		
		
	}

	/**
	 * For each name, reads the target filetype id from FTFile's field of that name and queues it
	 * for the same-named field of ft. For example, if FTFile's owner field refers to filetype id
	 * N, a command setting owner's ref id to N is stored under tabId. An empty array queues
	 * nothing.
	 */
	private void copyRefFromFTFile(IFileApi.IGeneral gen, IFiletype ft, long tabId,
			IName[] fieldDefs) {
		IFiletype ftFile = Helper.getFiletype(FTFile.class);
		for (IName fieldDef : fieldDefs) {
			IField ftFileField = ftFile.getField(fieldDef.getName());
			// If FTFile has no field of that name, or the field is not a file-type reference, the
			// assertion fails with the field name as its message.
			ApiAlgs.assertTrue( ftFileField instanceof IFileTypeRef, fieldDef.getName());
			long refId = ((IFileTypeRef)ftFileField).getFileTypeId();
			// The cast assumes ft has a same-named field that is also a file-type reference.
			setFieldRefId(gen, tabId,  (IFileTypeRef)ft.getField(fieldDef.getName()), refId);		
		}
	}
	
	/**
	 * Wraps the field name and target id in a SetFieldRefId command and creates it as an FTCommand
	 * file under the table, with done set to 1. Only refField's name is read, so refField must not
	 * be null.
	 */
	private void setFieldRefId(IFileApi.IGeneral gen, long tabId, IFileTypeRef refField, long refId) {
    	Command.SetFieldRefId cmd = new Command.SetFieldRefId();
    	cmd.setFname(refField.getName());
    	cmd.setRefId(refId);
		// After the table id and class, the arguments alternate column and value: data_id holds
		// the command's VObject form.
		gen.createFile(tabId, FTFiletype.FTTableDef.FTCommand.class, 
				TCommand.data_id, cmd.toVObject(), 
				TCommand.done, 1 );
		
	}
}
