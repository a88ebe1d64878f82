/*
 * Upgrade step that adds user properties, reports, milestones and packages. run() creates data
 * sources and filetypes, creates one FTReport file per package report, creates the
 * MilestoneManagers group, and adds a milestone reference field to the workflow table and to two
 * views as read-only. Filetype headers are unloaded after the new filetypes exist and before
 * report files are created through gen. ProjectOverview is unloaded after it gains the milestone
 * field and before its field list is copied into MilestoneFiles.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.MilestoneFiles;
import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.cd.UserProperties;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTPackage;
import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.files.FTUserProperty;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SIMPLE;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileData;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.webclient.builtinreports.Report;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;

public class Upgrade_003_00 extends DataPreparationProcedure {
	public Upgrade_003_00() {
		super(Upgrade_003_00.class.getName());
	}

	@Override
	public void run() throws Exception {
		
		// UserProperties data source for Users, with Everyone as the fourth argument, exposing
		// file id, key and value.
		DPPHelper.createCustomDS(UserProperties.class, Groups.Users, UserProperties.Table.class, Groups.Everyone, new TableDef.FieldDef[0],
				new IField[]{UserProperties.f_file_id, UserProperties.f_key,UserProperties.f_value});
		
		{
			// User property filetype, created as an inner type under FILETYPE_USER, with
			// root-level READ for Users.
			long ftId = PrepareRoot.createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey(),
					FTUserProperty.class.getName(), ReservedKeys.FILETYPE_USER.getKey(), ExtensionMode.INNER_TYPE, 0);
			long tabId = Helper.createFile(ftId, FTFiletype.FTTableDef.class,  new NamedVar(TFile.name.getName(), FTUserProperty.TUserProperty.class.getName()));
			
			DPPHelper.createRootIACL(ftId,  AccessType.READ, Groups.Users);
			
			PrepareRoot.addField(tabId, FTUserProperty.f_file_id, ReservedKeys.ROOT.getKey(), null, null); // possibility to link with file 
			
			Long fDataId = Helper.getFieldId(FTFile.class, TFileData.data.getName()); //allow users read files
			DPPHelper.createRootIACL(fDataId,  AccessType.READ, Groups.Users);
		}
		
		{
			// Finds the MyProjects table by its class name and takes its id, so that f_is_active
			// and f_key_upper can be added with Users as the fourth argument.
			long dsTabId = ((IFiletype.ITable)Helper.getFiletype(MyProjects.class).getTables().get(MyProjects.Table.class.getName())).getId();

			FTF_SIMPLE field;
			field = MyProjects.f_is_active;
			PrepareRoot.addField(dsTabId, field, ReservedKeys.ROOT.getKey(), Groups.Users, null);
			
			field = MyProjects.f_key_upper;
			PrepareRoot.addField(dsTabId, field, ReservedKeys.ROOT.getKey(), Groups.Users, null);
		}
		
		{ //adding report filetype
			// Report filetype, created with 8L as the last argument where the other filetypes here
			// pass 0. ProjectManagers get modifier entries and ProjectReaders get root READ.
			long ftId = PrepareRoot.createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey(),
					FTReport.class.getName(), null, null, 8L);
			DPPHelper.createModifierIACLs(ftId, Groups.ProjectManagers);
			DPPHelper.createRootIACL(ftId,  AccessType.READ, Groups.ProjectReaders);
		}
		
		// Placed after the report filetype is created and before report files are created through
		// gen.
		PrepareRoot.unloadFiletypeHeaders();
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);

		{
			// Each report file takes its id from report.getId().getKey(), so report files get
			// fixed ids that match their reports.
			for (Report report:Report.getPackageReports()){
				gen.createFile(ReservedKeys.SYSTEM_DATA.getKey(), FTReport.class, 
						TFile.id, report.getId().getKey(), 
						TFile.name, report.getName(), 
						TFileKey.key,report.getKey(), 
						TFile.descr, report.getWiki());
			}
		}
		
		// The returned id of the new group, not a Groups constant, is used in the membership with
		// ProjectManagers.
		long milestoneManagersGroupId = PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), Groups.MilestoneManagers);
		PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), milestoneManagersGroupId, Groups.ProjectManagers.id);
		
		{ // adding milestone field to workflow and +Milestone manager trigger
			// Adds milestone_id to FTFile's workflow table as a reference to FTMilestone, with
			// WorkflowReaders and MilestoneManagers as the last two arguments. The
			// RefFieldAccChecker trigger on FILETYPE_FILE is given f_milestone_id.
			long workflowTabId = ((IFiletype.ITable)Helper.getFiletype(FTFile.class).getTables().get(TFileWorkflow.class.getName())).getId();
			Filetype.Field.FileTypeRef milestoneField = new Filetype.Field.FileTypeRef();
			milestoneField.setName(TFileWorkflow.milestone_id.getName());
			milestoneField.setFileTypeId(Helper.getFiletypeId(FTMilestone.class));
			PrepareRoot.addField(workflowTabId, milestoneField, ReservedKeys.ROOT.getKey(), Groups.WorkflowReaders, 
					Groups.MilestoneManagers);
			
			PrepareRoot.addTrigger(ReservedKeys.FILETYPE_FILE.getKey(), new FTFile.RefFieldAccChecker(FTFile.f_milestone_id));
		}
		
		{ // adding read-only milestone field to ProjectOverview and MyTasks
			// One write-denied milestone field object is added to both tables: ProjectOverview
			// with WorkflowReaders, and MyTasks with Users.
			Filetype.Field.FileTypeRef milestoneReadOnlyField = new Filetype.Field.FileTypeRef();
			milestoneReadOnlyField.setName(TFileWorkflow.milestone_id.getName());
			milestoneReadOnlyField.setFileTypeId(Helper.getFiletypeId(FTMilestone.class));
			milestoneReadOnlyField.setIsWriteDenied(true);
			
			
			long overviewTabId = ((IFiletype.ITable)Helper.getFiletype(ProjectOverview.class).getTables().get(ProjectOverview.Table.class.getName())).getId();
			
			PrepareRoot.addField(overviewTabId, milestoneReadOnlyField, ReservedKeys.ROOT.getKey(), Groups.WorkflowReaders, 
					null);
			
			overviewTabId = ((IFiletype.ITable)Helper.getFiletype(MyTasks.class).getTables().get(MyTasks.Table.class.getName())).getId();
			PrepareRoot.addField(overviewTabId, milestoneReadOnlyField, ReservedKeys.ROOT.getKey(), Groups.Users, 
					null);
		}
		
		{ //adding package filetype
			// Uses the class-based createFiletype overload with ProjectReaders, five
			// FolderCreators arguments and 0.
			PrepareRoot.createFiletype(ReservedKeys.SYSTEM_DATA.getKey(), FTPackage.class,
					Groups.ProjectReaders, Groups.FolderCreators, Groups.FolderCreators, 
					Groups.FolderCreators, Groups.FolderCreators, Groups.FolderCreators,
					0);
		}

		{ // milestone files data source with project overview fields
			// ProjectOverview is unloaded after gaining the milestone field above and before its
			// field list is read. Every field in that list is passed to the MilestoneFiles data
			// source.
			PrepareRoot.unloadFiletype(Helper.getFiletypeId(ProjectOverview.class));

			IFiletype ftPrOverview = Helper.getFiletype(ProjectOverview.class);
			IField[] fields =  ftPrOverview.getFields().toArray(new IField[ftPrOverview.getFields().size()]);  
			DPPHelper.createCustomDS(MilestoneFiles.class, Groups.WorkflowReaders, MilestoneFiles.Table.class, Groups.Everyone, new TableDef.FieldDef[0],
					fields);
		}
		
	}

}
